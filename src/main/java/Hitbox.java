public final class Hitbox {
	public int speedY;
	public int offsetY;
	public int x;
	public int offsetX;
	public int width;
	public int speedX;
	public byte type;
	public int owner;
	public int y;
	public int bounce;
	public int height;
	public int life;
	public boolean dead = false;
	public int damage;
	public int timer;
	/**
	 * The type selects the sprite offset, size, frame count and damage. Speeds are scaled per type:
	 * type 0 shifts speedX by 3, type 2 by 2 and type 3 by 1. For example, speedX 3 gives 24, 12
	 * or 6.
	 */
	public Hitbox(int owner, byte type, int x, int y, int speedX, int speedY) {
		this.type=type;
		this.owner=owner;
		this.x=x;
		this.y=y;
		switch (this.type) {
			case 0:
					if (this.owner==1) {
						offsetY=8;
					} else {
						offsetY=0;
					}
					this.width=8; this.height=5;
					// For type 0, the sign of speedX picks the sprite column: positive gives 0,
					// zero or negative gives 5.
					if (speedX>0) {
						offsetX=0;
					} else {
						offsetX=5;
					}
					life=48;
					this.speedX=speedX<<3;
					damage=1;
					break;
			case 1:
					offsetY=16;
					offsetX=0;
					this.width=7; this.height=6;
					life=32;
					this.speedX=speedX;
					this.speedY=speedY;
					bounce=speedY;
					damage=4;
					timer=0;
					break;
			case 2:
					offsetY=23; 
					offsetX=0;
					this.width=5; this.height=10;
					life=32;
					this.speedX=speedX<<2;
					this.speedY=speedY<<2;
					damage=3;
					break;
			case 3:
					offsetY=28; 
					offsetX=0;
					this.width=12; this.height=7;
					life=32;
					this.speedX=speedX<<1;
					this.speedY=0;
					damage=6;
					break;
			case 4:
					offsetY=0;
					offsetX=10;
					this.width=8; this.height=8;
					timer=3;
					life=16;
					this.speedX=speedX;
					this.speedY=speedY;
					damage=1;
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
							life = 4;
							break;
		}
	}


	/**
	 * Only owner == 1 collides. The comparisons are inclusive, so boxes that only share an edge
	 * still count as a hit.
	 */
	public final boolean intersects(int x, int y, int width, int height, int depth) {
		boolean collide=false;
		if (owner!=1)
			return false;
		int right= this.x + this.width;
		int bottom = this.y + this.height;
		if (x <=right && x + width >= this.x &&
				y <=bottom  && y + height >= this.y )
			collide=true;
		return collide;
	}
}
