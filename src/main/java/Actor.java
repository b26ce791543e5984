/*
 * Holds one map entity's kind, position, sprite-sheet offsets, hit points and motion state. The
 * constructor switches on kind to size the sprite, pick a start frame and turn tile coordinates
 * into pixels, with some kinds reading neighbouring tiles from TileMap. Per-frame callers then use
 * updateGravity for a bobbing fixed-point motion in boundsY, updateSway to cycle swayOffset,
 * updatePhysics for slopes, ceilings, floors and walls, and hasClearPath for a row scan. takeHit
 * applies damage, kills and the player's score. The meaning of boundsX and boundsY depends on
 * kind: 1/16-pixel units, a tile column and row, or a pixel box.
 */
import common.SpriteList;
import world.TileMap;
import engine.GameCanvas;

public final class Actor {
  public int kind;
	/**
	 * Set to -1 or 1; updatePhysics and hasClearPath test only its sign.
	 */
	public int facing;
	/**
	 * takeHit subtracts damage only while this is true.
	 */
	public boolean moving;
	/**
	 * Set when hit points reach zero or below, or when a world 3 hazard tile is touched in
	 * updatePhysics.
	 */
	public boolean dying=false;
	public int pixelX;
	/**
	 * takeHit returns false at once while this is set; kind 22's constructor also uses it as a
	 * scratch flag during its tile scan.
	 */
	public boolean inactive;
	/**
	 * Cycled by updateSway; updatePhysics also overwrites it while airborne and on landing.
	 */
	public int swayOffset;
	public int swayStep;
	public int pixelY;
	/**
	 * Added to y before tile lookups in updatePhysics, and the per-call step of boundsY in
	 * updateGravity.
	 */
	public int velocityY;
	public int gravity;
	public int boundsX;
	public int boundsY;
	public boolean touched;
	public boolean boss;
	public int targetX;
	public int targetY;
	private boolean swayBounce;
	private int swayInterval;
	private int swayTimer;
	private int swayMin;
	private int swayMax;
	public int sightRange;
	public int animSpeed;
	public int spriteWidth;
	public int spriteHeight;
	public int frame;
	public int rowOffset;
	public int offsetX=0;
	public int state;
	public boolean onGround;
	public int timer;
	public int variant;
	int spawnX;
	int spawnY;
	/**
	 * Starts as the constructor's flags, so kinds that never set it keep that value; kind 22
	 * reuses it as the tile id that ends its block.
	 */
	private int hitPoints;
	public int spawnType;
/**
 * Seeds boundsX and boundsY at 16 times the pixel position, the 1/16-pixel scale that
 * updateGravity reads back with >>4. It also forces a 16x16 sprite and frame 0, with a starting
 * velocity and gravity of 4.
 */
public final void setupIdle() {
	spriteWidth=16; spriteHeight=16;
	boundsX = pixelX << 4;
	boundsY = pixelY << 4;
	velocityY=4; gravity=4; frame=0;
}

	/**
	 * tileX and tileY are tile coordinates, turned into pixels by <<4 before the switch (tile 3
	 * gives 48); kinds 1 and 22 overwrite them with the raw tile values and convert later. Because
	 * hitPoints starts as flags, the kind 0 test hitPoints==55 is the same as flags==55.
	 */
	public Actor(int tileX, int tileY, int type, int flags, int spawnType) {
		this.kind = type;
		this.pixelX=tileX<<4;
		this.pixelY=tileY<<4;
		this.spawnType=spawnType;
		this.hitPoints=flags;
		this.inactive=false;
		this.moving=true;
		this.boss=false;
		this.touched=false;
		switch (kind){
			case 4:
						spriteWidth=16; spriteHeight=16;
						swayOffset=48;
						rowOffset=16;
						boundsX = pixelX << 4;
						boundsY = pixelY << 4;
						// Flags 1 start this kind still on frame 4; a bullet type 5 hit in takeHit
						// wakes it to frame 0.
						if (flags==1) {
							frame=4;	
							animSpeed=16;
							moving=false;
						} else {
							frame=0;	
							animSpeed=16;
						}
						
						hitPoints=4;
						break;
			case 10:
						this.spriteWidth=20; spriteHeight=23;
						swayOffset=72;
						this.rowOffset=58;
						frame=1; 
						hitPoints=3;
						offsetX=-1;
						// velocityY is still 0 here, so these are the tile column and row of the
						// sprite's middle: tile 3 gives (48-1+10)>>4 = 3.
						boundsX=(pixelX+offsetX+10)>>4;
						boundsY=(pixelY+velocityY+11)>>4;
						this.targetX=-1; this.targetY=-1;
						break;
			case 11:
						spriteWidth=20;
						spriteHeight=24;
						this.swayOffset=92;
						rowOffset=58;
						frame=1; 
						hitPoints=3;
						offsetX=-1;
						boundsX=(pixelX+offsetX+10)>>4;
						boundsY=(pixelY+velocityY+11)>>4;
						this.targetX=-1; this.targetY=-1;
						// The taller sprite and swayOffset 92 are kept, but the kind becomes 10,
						// so every later check treats it as kind 10.
						kind=10;
						break;
			case 17:
						spriteWidth=16;
						spriteHeight=16;
						moving=false;
						break;
			case 13:
						setupIdle();
						swayOffset=0;
						rowOffset=0;
						this.inactive=true;
						break;
			case 0:
						this.timer = 0;
						frame = 0;
						this.animSpeed = 16;
						this.swayOffset = 0;
						this.rowOffset = 0;
						this.boundsX = -3;
						this.boundsY = -13;
						this.swayInterval = 3;
						spawnX = tileX;
						spawnY = tileY;
						// Flags 55 or 5 select the larger variant with 4 hit points and sight 100;
						// any other value gives 2 and 80.
						if ((hitPoints==55)||(flags==5)) {
							spriteWidth = 20;
							spriteHeight = 29;
							variant=1;
							hitPoints=4;
							sightRange = 100;
							state = 0;
						} else {
							spriteWidth = 23;
							spriteHeight = 29; 
							variant=0;
							hitPoints=2;
							sightRange = 80;
							state = 4;
						}
						// A result of 1 faces left and uses the second sprite row (rowOffset =
						// spriteHeight); anything else faces right. Either branch replaces the
						// state set above with 1 or 3.
						facing=GameCanvas.randomRange(0,1);
						if (facing==1) {
							facing=-1; 
							rowOffset=spriteHeight;
							state = 1;
						} else {
							facing=1; 
							rowOffset=0;
							state = 3;
						}
						// With swayBounce off and swayTimer at 0, updateSway steps from
						// spriteWidth. Width 23 gives 46, then 69 reaches swayMax and wraps to 23,
						// so the offset alternates between 23 and 46.
						swayMin = spriteWidth;
						swayMax = spriteWidth*3;
						swayStep = spriteWidth; 
						swayOffset = spriteWidth;
						targetX=pixelX; targetY=pixelY;
						// Flags above 49 make a boss that starts still on frame 4. A bullet type 5
						// touch in takeHit moves it to frame 5.
						if (flags>49) {
							frame=4;
							moving=false;
							boss=true;
						}
						break;
			case 18:
						this.swayOffset = 48;
						this.rowOffset=58;
						spriteWidth=24; spriteHeight=12;
						this.inactive=true;
						frame = 0;
						animSpeed=48;
						// The frame follows specific neighbour tile ids, checked in the order
						// right, left, above; when none of them match it stays 0.
						if (TileMap.getTile((pixelX>>4)+1,(pixelY>>4))==35) {
							frame=4;
						} else if (TileMap.getTile((pixelX>>4)-1,(pixelY>>4))==37) {
							frame=6;
						} else if (TileMap.getTile((pixelX>>4),(pixelY>>4)-1)==38) {
							frame=2;
						}
						break;
			case 2:
						swayOffset=0; swayStep=16; rowOffset=16;
						spriteWidth=16; spriteHeight=16;
						frame=0;
						animSpeed=0;
						this.inactive=true;
						break;
			case 8:
						spriteWidth=32; spriteHeight=16;
						this.swayOffset=32;
						// swayBounce makes updateSway reverse at each end: starting at 32, the
						// offset alternates 64 and 32, advancing every fourth call.
						swayMin=32;
						swayMax=64;
						swayStep=32;
						swayInterval = 3;
						swayTimer=3;
						swayBounce=true;
						rowOffset=58;
						frame = 0;
						moving=false;
						hitPoints=4;
						break;
			case 16:
						// Moves the 32x32 sprite up and left by 8 so it is centred on its 16-pixel
						// tile; the frame comes from spawnType.
						this.pixelX -= 8;
						this.pixelY -= 8;
						spriteWidth=32; spriteHeight=32;
						frame = spawnType;
						moving=false;
						animSpeed=16;
						break;
			case 22:
						// This kind keeps tile coordinates through the scan below and converts
						// them to pixels after it.
						this.pixelX=tileX;
						this.pixelY=tileY;
						targetX=tileX; 
						targetY=tileY;
						this.boundsY=-1;
						spriteWidth=-1;
						this.inactive=false;
						// hitPoints is reused as the tile id that ends the block; spawnType 81
						// scans columns to the right, and any other value scans to the left.
						if (spawnType == 81) {
							hitPoints=84;
						} else {
							hitPoints=83;
						}
						// scan column by column for the end tile of the block
						while (spriteWidth==-1) {
							if (TileMap.getTile(targetX, targetY)==hitPoints) {
								if (spawnType == 81) {
									// The size in pixels spans from start to end. For spawnType 81
									// it includes both end columns, so start 4 and end 6 give 48;
									// the width of a left scan grows by 16 later.
									spriteWidth=((targetX-pixelX)<<4)+16;
									spriteHeight=((targetY-pixelY)<<4)+16;
								} else {
									spriteWidth=((pixelX-targetX)<<4);
									spriteHeight=((targetY-pixelY)<<4)+16;
								}
							} else {
								// The first step down a column always continues, and inactive
								// turns true once a tile at or above solidMax is met. After that,
								// the walk goes on only through such tiles. A lower tile or the
								// last row sends it back to the start row and one column over.
								targetY=targetY+1;
								if ((targetY!=TileMap.rows)&&((TileMap.getTile(targetX, targetY)>=TileMap.solidMax)||(!this.inactive))) {
									if ((targetY<TileMap.rows)&&(TileMap.getTile(targetX, targetY)>= TileMap.solidMax)) {
										this.inactive=true;
									}
								} else {
									targetY=pixelY;
									this.inactive=false;
									if (spawnType == 81) {
										targetX=targetX+1;
									} else {
										targetX=targetX-1;
									}
								}
							}
						}
						// A left scan moves pixelX to the end column and widens by 16 to include
						// the start column: start 10 and end 7 give width 48, pixelX 112 and a
						// final width of 64.
						if (spawnType == 81) {
							pixelX=pixelX<<4;
							pixelY=pixelY<<4;
						} else {
							pixelX=(pixelX<<4)-spriteWidth;
							pixelY=(pixelY<<4);
							spriteWidth=spriteWidth+16;
						}
						this.boundsX=pixelX;
						this.boundsY=pixelY;
						// Rounds the left and top edges down to multiples of 64 and grows the size
						// by the amount moved, so pixelX 112 gives boundsX 64 and width 64+48 =
						// 112.
						targetX=(pixelX>>6)<<6; 
						targetY=(pixelY>>6)<<6;
						if (targetX<boundsX) {
							spriteWidth+=(boundsX-targetX);
							boundsX=targetX;
						} else if (targetX>boundsX) {
							boundsX=targetX-64;
							spriteWidth+=64;
						} 
						if (targetY<boundsY) {
							spriteHeight+=(boundsY-targetY);
							boundsY=targetY;
						} else  if (targetY>boundsY) {
							boundsY=targetY-64;
							spriteHeight+=64;
						} 
						this.moving=false;
						break;
			case 1:
						this.moving=false;
						this.offsetX=0; this.velocityY=0;
						this.pixelX=tileX;
						this.pixelY=tileY;
						// Even tile columns use frame 0 and odd ones frame 1.
						if (this.pixelX%2==0) {
							this.frame=0;
						} else {
							this.frame=1;
						}
						this.animSpeed=48;
						// The first neighbour below solidMax, checked left, right, then above,
						// sets the direction: offsetX 2 or -2, velocityY 2, or velocityY -1 when
						// none match. The right and bottom cases shift the sprite 10 pixels into
						// the tile.
						if (TileMap.getTile(this.pixelX-1,this.pixelY)< TileMap.solidMax) {
							this.offsetX=2; this.pixelX=this.pixelX<<4; this.pixelY=this.pixelY<<4; 
						} else if (TileMap.getTile(this.pixelX+1,this.pixelY)< TileMap.solidMax) {
							this.offsetX=-2; this.pixelX=(this.pixelX<<4)+10; this.pixelY=this.pixelY<<4;
						} else if (TileMap.getTile(this.pixelX,this.pixelY-1)< TileMap.solidMax) {
							this.velocityY=2; this.pixelX=this.pixelX<<4;this.pixelY=this.pixelY<<4;
						} else {
							this.velocityY=-1; this.pixelX=this.pixelX<<4; this.pixelY=(this.pixelY<<4)+10;
						}
						this.inactive=true;
						break;
			case 20:
						// setupIdle runs after this shift, so boundsY starts from the raised
						// pixelY, and its 16x16 size, frame 0, velocity 4 and gravity 4 replace
						// the values set just above.
						pixelY-=8;
						swayOffset=48;
						rowOffset=45;
						spriteWidth=16; spriteHeight=15;
						animSpeed=2;
						moving = true;
						this.frame = 0;
						this.setupIdle();
						break;
			case 3:
						swayOffset=0;
						this.spriteWidth = 24;
						this.spriteHeight = 28;
						this.frame = 0;
						this.animSpeed = 13;
						this.rowOffset = 58;
						// Raising by 12 puts the bottom of the 28-pixel sprite on the bottom of
						// its tile; kinds 6 and 19 do the same with 14 and 20.
						pixelY-=12;
						break;
			case 6:
						spawnX = tileX;
						spawnY = tileY;
						this.pixelY-=14;
						spriteWidth=24; spriteHeight=30;
						swayOffset=0;
						swayStep=24;
						swayMax=24;
						swayMin=0;
						frame=0;
						// boundsY holds y in 1/16 pixels for updateGravity, and targetY keeps that
						// starting value.
						boundsX=pixelX << 4;
						boundsY=pixelY << 4;
						this.targetY=this.boundsY;
						velocityY=0;
						gravity=4;
						animSpeed=16;
						rowOffset=30;
						facing=-1;
						// As for kind 0, flags above 49 make a still boss on frame 4, which a
						// bullet type 5 hit moves to frame 5.
						if (flags>49) {
							boss=true;
							frame=4;
							moving=false;
						}
						hitPoints=3;
						state=0;
						break;		
			case 7:
						this.spriteWidth=12; this.spriteHeight=12;
						this.swayOffset=48;
						rowOffset=70;
						swayMax=60; swayMin=48; swayStep=12;
						frame=0;
						this.velocityY=0;
						// Starts with negative gravity and no vertical speed. offsetX is 2 when
						// the left neighbour has one specific tile id and -2 otherwise.
						gravity=-8;
						moving=false;
						if (TileMap.getTile((pixelX>>4)-1,pixelY>>4)==37) {
							offsetX=2;
						} else {
							offsetX=-2;
						}
						break;
			case 5:
						this.spriteWidth=32; this.spriteHeight=16;
						this.swayOffset=0;
						this.rowOffset=58;
						frame = 0;
						this.pixelY-=7;
						// For this kind, boundsX and boundsY are plain pixel coordinates, not 1/16
						// units.
						boundsX=pixelX;
						boundsY=pixelY;
						break;
			case 14:
						setupIdle();
						this.inactive=true;
						// flags becomes the variant: 0 gives swayOffset 16, 1 gives 32, and any
						// other value keeps 0.
						this.variant=flags;
						this.rowOffset=0;
						switch (this.variant) {
							case 0:
											swayOffset=16;
											break;
							case 1:
											swayOffset=32;
											break;
							default: break;
						}
						break;
			case 9:
						this.spriteWidth=16; this.spriteHeight=16;
						// Starts a full screen height above the top edge, with velocityY 4.
						this.pixelY=-GameCanvas.screenHeight;
						this.velocityY=4;
						this.swayOffset=48; 
						rowOffset=0;
						frame=0;
						moving=false;
						hitPoints=6;
						break;
			case 15:
						this.spriteWidth = 16; this.spriteHeight = 16;
						// targetX and targetY keep the tile coordinates while pixelX and pixelY
						// are in pixels.
						targetX=tileX; targetY=tileY;
						moving=false;
						this.frame=0;
						this.variant=flags;
						break;
			case 19:
						this. spriteWidth=24; this. spriteHeight=36;
						this.pixelY-=20;
						frame=0;
						moving=true;
						break;
			// Unknown kinds keep the field defaults, including a 0 by 0 sprite.
			default: return;
		}
	}

	/**
	 * Moves in 1/16-pixel steps held in boundsY and flips gravity when the speed passes 20 in
	 * either direction, which gives a bobbing path. From setupIdle's 4 and 4, velocityY runs 8, 12
	 * and up to 24; gravity -4 then takes it down to -24 and back. boundsY must first be seeded as
	 * pixelY<<4.
	 */
	public final void updateGravity() {
		this.velocityY+=gravity;
		if ((velocityY>20)&&(gravity>0)) {
			gravity=-4;
		} else if ((this.velocityY<-20)&&(gravity<0)) {
			gravity=4;
		}
		boundsY+=velocityY;
		pixelY=boundsY >> 4;
	}

	/**
	 * An inactive actor returns false untouched. Bullet type 5 only wakes a frame 4 actor. Other
	 * types damage only a moving actor, and only that path returns true.
	 */
	public final boolean takeHit(int power, int bulletType, SpriteList effects, int damage) {
		if (this.inactive) return false;
		touched=true;
		// Bullet type 5 does no damage; it only changes frame-4 actors of kinds 0, 4 and 6.
		if (bulletType==5) {
			switch (kind) {
				case 0:
							if (frame == 4) {
								frame = 5;	
								animSpeed=16;
							}	
							break;
				case 4:
							if (frame == 4) {
								frame = 0;	
								moving = true;
								effects.add(new Effect(pixelX, pixelY, 7));
							}	
							break;
				case 6:
							if (frame == 4) {
								frame = 5;	
								animSpeed=16;
							}	
							break;
			}
		} else {
			if (moving==true) {
				hitPoints -= damage;
                if (hitPoints<=0) {
									dying=true;
									effects.add(new Effect(pixelX,pixelY,2));
									effects.add(new Effect(pixelX,pixelY,5));
									// add 10 points to the player's score digits, carrying overflow
									int points=10;
									// digits[6] is the ones place: 10 adds 0 there and 1 to
									// digits[5]. Setting digit to 0 ends the loop once no points
									// are left.
									for (int digit = 6; digit > 0; digit--) {
										GameScreen.player.digits[digit] = GameScreen.player.digits[digit] + (points  % 10);
										points = points / 10;
										if (points==0)
											digit = 0;
									}
									// Carry pass from digits[6] down to digits[0]. Each digit
									// above 9 loses 10 and adds 1 to its left neighbour, so a 9 in
									// digits[5] plus 1 becomes 0 with a carry. An overflow of
									// digits[0] sets it to 0.
									for (int digit = 7; --digit >=0; ) {
										while (GameScreen.player.digits[digit] > 9) {
											GameScreen.player.digits[digit] -= 10;
											if (digit > 0) {
												GameScreen.player.digits[digit - 1] += 1;
											} else {
												GameScreen.player.digits[digit] = 0;
											}
										}
									}
								}
					// Kind 0 only: a knockback of half the power, a small upward push and
					// sightRange times 4.
					if (kind==0) {
						offsetX=power >>1;
						velocityY=-1;
						sightRange=sightRange << 2;
						frame = 99;
					}
					if (kind==6) {
						state=0;
						animSpeed=0;
					}
					// True means damage was applied, whether or not the actor died.
					return true;
				}
		}
		return false;
	}

	/**
	 * Each call counts swayTimer down. At 0 it reloads swayInterval and advances, so the offset
	 * moves every swayInterval+1 calls. At swayMax it reverses when swayBounce is set and
	 * otherwise wraps to swayMin; at swayMin it always reverses.
	 */
	final void updateSway() {
		if (swayTimer > 0) {
			swayTimer--;
		} else {
			swayTimer = swayInterval;
			swayOffset += swayStep;
			if (swayOffset >= swayMax) {
				if (swayBounce) {
					swayStep = -swayStep;
					swayOffset = swayMax;
				} else {
					swayOffset = swayMin;
				}
			} else if (swayOffset <= swayMin) {
				swayStep = -swayStep;
				swayOffset = swayMin;
			}
		}
	}

	public final void updatePhysics(TileMap map) {
		// The probe point is the sprite's horizontal centre shifted by offsetX, which acts as the
		// horizontal speed, and the foot row one velocityY step ahead. Row 0 and rows above it
		// keep blocktype 255.
		int tileX = ((pixelX + 8 + this.offsetX )>>4);
		int tileY = 0;
		int blocktype = 255;
		tileY = (pixelY + 15 + this.velocityY) >> 4;
		if (tileY > 0) {
			blocktype = TileMap.getTile(tileX, tileY);
		}
		// In world 3, tile ids 23 and 24 kill a living actor. An effect matching its offsetX
		// direction is added, and takeHit gets damage hitPoints+4, so hit points fall below zero
		// and the kill and score run if the actor is active and moving. moving is then cleared.
		if ((GameCanvas.getWorld()==3)&&(!dying))
			if ((blocktype>22)&&(blocktype<25)) {
				if (this.offsetX<0) {
					GameScreen.particles.add(new Effect(this.pixelX,this.pixelY,8));
				} else {
					GameScreen.particles.add(new Effect(this.pixelX,this.pixelY,9));
				}
				this.dying=true;
				takeHit(0,0,GameScreen.particles, this.hitPoints+4);
				this.moving=false;
			}
			
		// Slopes are handled only while falling or resting, and the wall checks further down are
		// skipped on them.
		if ((blocktype >= TileMap.slopeLeft)
				&&(blocktype <= TileMap.slopeRight)
				&&(velocityY>=0)) {
			if (tileY >= 0) {
				if (blocktype == TileMap.slopeLeft) {
					// For example, tileY 5 and x+8 at 4 within its tile give pixelY = 96-14-4 =
					// 78.
					pixelY = (((tileY + 1) << 4) - 14) - ((this.pixelX + 8+ offsetX)% 16);
					onGround = true;
					velocityY = 0;
				}
				if (blocktype == TileMap.slopeRight) {
					// Mirrors the left slope: x 4 within its tile on row 5 gives 96-14-12 = 70.
					pixelY = (((tileY + 1) << 4) - 14) - (16-((this.pixelX + 8+ offsetX)% 16));
					onGround = true;
					velocityY = 0;
				}
			}
		} else {
			if (velocityY < 0) {
				int aboveLeft = (this.pixelX + this.offsetX) >> 4;
				int aboveRight = (this.pixelX + 15 + this.offsetX) >> 4;
				tileY = (this.pixelY + velocityY) >> 4;
				if (tileY >= 0) {
					// Rising continues only while both top corners are above solidMax. Otherwise
					// it stops 17 pixels below the top of the blocking row.
					if ((TileMap.getTile(aboveLeft,tileY)>TileMap.solidMax)&&(TileMap.getTile(aboveRight,tileY)>TileMap.solidMax)) {
						onGround = false;
						// Gravity is added only while the speed is below 13, which limits how fast
						// the speed grows.
						if (velocityY < 13) velocityY += gravity;
					} else {
						velocityY = 0;
						pixelY = ((tileY) << 4) + 17;
					}
				} else {
					// Above the top of the map counts as open air.
					onGround = false;
					if (velocityY < 13) velocityY += gravity;
				}
			} else {
				tileX = ((this.pixelX+8+this.offsetX) >> 4);
				// footRow looks one velocity step below the feet: pixelY 70 with velocityY 5 gives
				// row 5 and, on a floor tile, pixelY 64.
				int footRow = ((this.pixelY + 16 + this.velocityY) >> 4);
				if (footRow >= 0) {
					// Tiles up to platformMax are floor, and the actor snaps to stand on the tile
					// top. In the air, swayOffset is spriteWidth times 4.
					if (TileMap.getTile(tileX,footRow) <= TileMap.platformMax) {
						if (!onGround) swayOffset = 0;
						onGround = true;
						velocityY =  0;
						// Landing also resets gravity to 1.
						gravity=1;
						pixelY = (footRow << 4) - 16;
					} else {
						onGround = false;
						swayOffset = this.spriteWidth << 2;
						if (velocityY < 13) velocityY += gravity;
					}
				} else {
					onGround = false;
					swayOffset = this.spriteWidth << 2;
					if (velocityY < 13) velocityY += gravity;
				}
			}
			// Walls are tested at mid height one velocity step ahead. Facing left, the test uses
			// the column at the left edge, including offsetX; facing right, it uses the column
			// just past the right edge.
			tileY = (this.pixelY + 8 + this.velocityY) >> 4;	
			if (this.facing < 0) {
				tileX = (this.pixelX + this.offsetX) >> 4;
				if ((tileY >= 0) && (TileMap.getTile(tileX,tileY)<= TileMap.solidMax)) {

						this.offsetX = 0;
						// Pushes the actor to the right side of the wall tile and stops horizontal
						// motion; the right-facing branch does the mirror of this.
						this.pixelX = (tileX << 4) + 16;
				} 
			} else if (this.facing > 0) {
				tileX = (this.pixelX + 16) >> 4;
				if ((tileY >= 0) && (TileMap.getTile(tileX,tileY)<= TileMap.solidMax)) {
						this.offsetX = 0;
						this.pixelX = (tileX << 4) - 16;
				} 
			}
		}
	}

	/**
	 * endX is a tile column. Tiles on the row at pixelY+14 are scanned from the own column toward
	 * endX, clamped to the map. Any tile at or below solidMax blocks.
	 */
	public final boolean hasClearPath(int endX, TileMap map) {
		// The loop does not stop at the first blocker, but the result is the same. Facing left,
		// column 0 is never checked. Facing right, the start column is included and endX is not,
		// so going from column 3 to 6 checks 3, 4 and 5.
		int row = ((this.pixelY+14)>>4);
		int col = (this.pixelX >> 4);
		boolean clearPath=true;
		if (this.facing < 0) {
			while (col > endX && col > 0) {
				if (TileMap.getTile(col,row) <= TileMap.solidMax) clearPath = false;
				col--;
			}
		} else {
			while (col < endX && col < TileMap.cols) {
				if (TileMap.getTile(col,row) <= TileMap.solidMax) clearPath = false;
				col++;
			}
		}
		return clearPath;
	}
}
