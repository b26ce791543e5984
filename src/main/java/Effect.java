/*
 * Builds a short-lived visual effect. The constructor maps effectType to a sprite rectangle
 * (spriteX, offsetY, drawWidth, drawHeight), a frame step, a timer and dx/dy motion, starting from
 * defaults of delay 3, timer 3, frameStep 16 and image 6. Types 1, 4, 6 and 9 set their own start
 * cell and then store the base type 0, 3, 5 or 8, so later code treats them as that type.
 */
import engine.GameCanvas;

public final class Effect {
	public int imageIndex = 6;
	public int spriteX;
	public int x;
	public int y;
	public int frameStep;
	public int offsetY;
	public int drawWidth;
	public int drawHeight;
	public int timer;
	public int delay;
	public int effectType;
	public boolean finished;
	public int dy;
	public int dx;
	public Effect(int x, int y, int effectType) {
		this.x=x;
		this.y=y;
		this.effectType=effectType;
		dy=0;
		dx=0;
		delay=3;
		timer=3;
		frameStep=16;
		switch (this.effectType) {
			case 0:
							spriteX=0; frameStep=0; offsetY=0; timer=6;
							drawWidth=7; drawHeight=13;
							break;
			case 1:
							spriteX=0; offsetY=7; timer=6;
							drawWidth=4; drawHeight=13;
							this.effectType=0;
							break;
			case 2:
							spriteX=16; offsetY=0; timer=3;
							dy=-1;
							frameStep=16;
							drawWidth=16; drawHeight=16;
							break;
			case 3:
							drawWidth=8; drawHeight=8;
							spriteX=0; offsetY=11; frameStep=8;
							break;
			case 4:
							drawWidth=8; drawHeight=8;
							spriteX=8; offsetY=11; frameStep=8;
							this.effectType=3;
							break;
			case 5:
							drawWidth=7; drawHeight=7; dy=-3; 
							spriteX=0; offsetY=43;
							timer=10;
							break;
			case 6:
							drawWidth=11; drawHeight=7; dy=-3; 
							spriteX=0; offsetY=43;
							timer=10;
							this.effectType=5;
							break;
			case 7:
							drawWidth=16; drawHeight=16; dy=-1; 
							spriteX=32; offsetY=0;
							frameStep=16;
							break;
			case 8:
							drawWidth=21; drawHeight=28;
							offsetY=64; spriteX=28;
							timer=32;
							break;
			case 9:
							drawWidth=21; drawHeight=28;
							offsetY=64; spriteX=0;
							this.effectType=8;
							timer=32;
							break;
			case 10:
							drawWidth=32; drawHeight=16;
							offsetY=0; spriteX=48;
							timer=16;
							frameStep=32;
							break;
			case 11:
							drawWidth=8; drawHeight=8;
							offsetY=0; spriteX=10;
							timer=4;
							frameStep=8;
							imageIndex=5;
							break;
			case 12:
							drawWidth=8; drawHeight=8;
							offsetY=48; spriteX=32;
							// Random motion picks one of four 8x8 cells. Moving left with dy above
							// -8 uses spriteX 40. Moving right uses offsetY 56, plus spriteX 40
							// when dy is above -8. Every other case keeps 32 and 48.
							dx= GameCanvas.randomRange(-8,16);
							dy= GameCanvas.randomRange(-16,14);
							if ((dx<0)&&(dy>-8)) {
								spriteX+=8;
							} else if (dx>0) {
								offsetY+=8;
								if (dy>-8)
									spriteX+=8;
							}
							timer=20;
							break;
			
			default: break;
		}
		this.finished=false;
	}	
}
