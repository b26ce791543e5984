import engine.GameCanvas;

public final class Effect {
	public int frameRate = 6;
	public int spriteX;
	public int originX;
	public int originY;
	public int baseY;
	public int offsetY;
	public int drawWidth;
	public int drawHeight;
	public int frameTime;
	public int frameCount;
	public int effectType;
	public boolean finished;
	public int dy;
	public int dx;
	/**
	 * Types 1, 4, 6 and 9 store their base type 0, 3, 5 or 8. Shared handling treats each pair as
	 * one, and only the sprite position differs.
	 */
	public Effect(int x, int y, int effectType) {
		this.originX=x;
		this.originY=y;
		this.effectType=effectType;
		dy=0;
		dx=0;
		// These defaults hold unless a case overrides them. An unknown type keeps them with zero
		// draw size.
		frameCount=3;
		frameTime=3;
		baseY=16;
		switch (this.effectType) {
			case 0:
							spriteX=0; baseY=0; offsetY=0; frameTime=6;
							drawWidth=7; drawHeight=13;
							break;
			case 1:
							spriteX=0; offsetY=7; frameTime=6;
							drawWidth=4; drawHeight=13;
							this.effectType=0;
							break;
			case 2:
							spriteX=16; offsetY=0; frameTime=3;
							dy=-1;
							baseY=16;
							drawWidth=16; drawHeight=16;
							break;
			case 3:
							drawWidth=8; drawHeight=8;
							spriteX=0; offsetY=11; baseY=8;
							break;
			case 4:
							drawWidth=8; drawHeight=8;
							spriteX=8; offsetY=11; baseY=8;
							this.effectType=3;
							break;
			case 5:
							drawWidth=7; drawHeight=7; dy=-3; 
							spriteX=0; offsetY=43;
							frameTime=10;
							break;
			case 6:
							drawWidth=11; drawHeight=7; dy=-3; 
							spriteX=0; offsetY=43;
							frameTime=10;
							this.effectType=5;
							break;
			case 7:
							drawWidth=16; drawHeight=16; dy=-1; 
							spriteX=32; offsetY=0;
							baseY=16;
							break;
			case 8:
							drawWidth=21; drawHeight=28;
							offsetY=64; spriteX=28;
							frameTime=32;
							break;
			case 9:
							drawWidth=21; drawHeight=28;
							offsetY=64; spriteX=0;
							this.effectType=8;
							frameTime=32;
							break;
			case 10:
							drawWidth=32; drawHeight=16;
							offsetY=0; spriteX=48;
							frameTime=16;
							baseY=32;
							break;
			case 11:
							drawWidth=8; drawHeight=8;
							offsetY=0; spriteX=10;
							frameTime=4;
							baseY=8;
							frameRate=5;
							break;
			case 12:
							drawWidth=8; drawHeight=8;
							offsetY=48; spriteX=32;
							dx= GameCanvas.randomRange(-8,16);
							dy= GameCanvas.randomRange(-16,14);
							// The sprite cell follows the random direction. Leftward with dy above
							// -8 takes the next column. Rightward takes the next row, plus the
							// next column when dy is above -8.
							if ((dx<0)&&(dy>-8)) {
								spriteX+=8;
							} else if (dx>0) {
								offsetY+=8;
								if (dy>-8)
									spriteX+=8;
							}
							frameTime=20;
							break;
			
			default: break;
		}
		this.finished=false;
	}	
}
