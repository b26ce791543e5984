public final class Hitbox {
	public int rangeY;
	public int offsetY;
	public int x;
	public int offsetX;
	public int width;
	public int rangeX;
	public byte type;
	public int active;
	public int y;
	public int originY;
	public int height;
	public int frames;
	public boolean flipped = false;
	public int speed;
	public int phase;
	/**
	 * The type selects the sprite offset, size, frame count and speed. Ranges are scaled per type:
	 * type 0 shifts rangeX by 3, type 2 by 2 and type 3 by 1. For example, rangeX 3 gives 24, 12
	 * or 6.
	 */
	public Hitbox(int active, byte type, int x, int y, int rangeX, int rangeY) {
		this.type=type;
		this.active=active;
		this.x=x;
		this.y=y;
		switch (this.type) {
			case 0:
					if (this.active==1) {
						offsetY=8;
					} else {
						offsetY=0;
					}
					this.width=8; this.height=5;
					// For type 0, the sign of rangeX picks the sprite column: positive gives 0,
					// zero or negative gives 5.
					if (rangeX>0) {
						offsetX=0;
					} else {
						offsetX=5;
					}
					frames=48;
					this.rangeX=rangeX<<3;
					speed=1;
					break;
			case 1:
					offsetY=16;
					offsetX=0;
					this.width=7; this.height=6;
					frames=32;
					this.rangeX=rangeX;
					this.rangeY=rangeY;
					originY=rangeY;
					speed=4;
					phase=0;
					break;
			case 2:
					offsetY=23; 
					offsetX=0;
					this.width=5; this.height=10;
					frames=32;
					this.rangeX=rangeX<<2;
					this.rangeY=rangeY<<2;
					speed=3;
					break;
			case 3:
					offsetY=28; 
					offsetX=0;
					this.width=12; this.height=7;
					frames=32;
					this.rangeX=rangeX<<1;
					this.rangeY=0;
					speed=6;
					break;
			case 4:
					offsetY=0;
					offsetX=10;
					this.width=8; this.height=8;
					phase=3;
					frames=16;
					this.rangeX=rangeX;
					this.rangeY=rangeY;
					speed=1;
					break;
			case 5:
							// The origin moves 48 left and 16 up, so the 96 by 96 box spans x-48
							// to x+48.
							this.x -= 48;
							this.y -= 16;
							this.offsetY=-255;
							this.offsetX=-255;
							this.width = 96;
							this.height=96;
							frames = 4;
							break;
		}
	}


	/**
	 * Only active == 1 collides. The comparisons are inclusive, so boxes that only share an edge
	 * still count as a hit.
	 */
	public final boolean intersects(int x, int y, int width, int height, int depth) {
		boolean collide=false;
		if (active!=1)
			return false;
		int xx= this.x + this.width;
		int yy = this.y + this.height;
		if (x <=xx && x + width >= this.x &&
				y <=yy  && y + height >= this.y )
			collide=true;
		return collide;
	}
}
