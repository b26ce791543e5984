/*
 * Player state built on ScoreCounter, driving its inherited health, digits, timers, position and
 * jumpSpeed. reset restores the starting stats and two weapon slots, with slot 1 enabled only when
 * getWorld() is above 1. spawnAt then reapplies the current mounted and riding flags through
 * setMounted and setRiding, which set the hitbox and jump speed. takeHit drains shield while
 * mounted or riding and health otherwise, and ignores hits while either timer is positive.
 */
import world.ScoreCounter;
import engine.GameCanvas;

public final class Player extends ScoreCounter {
	public int velocityY;
	public int hitboxWidth;
	public int hitboxHeight;
	public int speed;
	public int maxHealth;
	public int combo;
	public int weaponLevel;
	public boolean wasHit;
	public int[] clips=new int[2];
	public int[] maxClips=new int[2];
	public int[] ammo=new int[2];
	public boolean[] hasWeapon=new boolean[2];
	public int[] clipSize=new int[2];
	public boolean shielded;
	public boolean riding;
	public boolean dead;
	public boolean flying;
	public int jumpCount;
	public boolean blinking;
	public boolean mounted;
	int shotCooldown;
	public int shield;
	public int maxSpeed;
	public boolean visible;
	public Player(int iniTLevel) {
		super(21);
		int q=2;
		while (--q >= 0) {
			hasWeapon[q]=false;
		}
	}

	public final void reset() {
		super.reset();
		// Clears the score digits at indices 5 down to 0.
		int q = 6;
		while (--q >=0) {
			digits[q] = 0;
		}
		maxSpeed=4;
		maxHealth=8;
		direction=1;
		velocityY=0;
		dead = false;
		blinking = true;
		health = 3;
		mounted=false;
		riding=false;
		clips[0]=3;
		maxClips[0]=4;
		clipSize[0]=8;
		ammo[0]=8;
		hasWeapon[0]=true;
		clips[1]=0;
		maxClips[1]=2;
		clipSize[1]=4;
		ammo[1]=4;
		if (GameCanvas.getWorld()>1) {
			hasWeapon[1]=true;
		} else {
			hasWeapon[1]=false;
		}
		weaponLevel=0;
	}
	
	public final void spawnAt(int x,int y) {
		super.spawnAt(x, y);
		actionTimer=0;
		combo=0;
		wasHit=false;
		// Passing the current flags back in recomputes the hitbox size and jumpSpeed; when both
		// flags are set, setRiding's values win because it runs last.
		setMounted(mounted);
		setRiding(riding);
		velocityY=0;
		jumpCount=0;
		
	}
	
	public final void setMounted(boolean mounted) {
		if (mounted) {
			this.mounted = true;
			hitboxWidth=24;
			hitboxHeight=24;
			jumpSpeed=2;
			shield = 48;
		} else {
			this.mounted = false;
			hitboxHeight=21;
			hitboxWidth=0;
			jumpSpeed=4;
		}
	}
	
	public final void setRiding(boolean riding) {
		if (riding) {
			this.riding = true;
			hitboxWidth=0;
			hitboxHeight=24;
			shield = 48;
			jumpSpeed=0;
		} else {
			this.riding = false;
			hitboxHeight=21;
			hitboxWidth=0;
			jumpSpeed=4;
		}
	}
	public final boolean takeHit(int healthDrain) {
		if (hurtTimer<=0 && invincibleTimer<=0) {
			// While mounted or riding, each accepted hit costs one shield point, and death comes
			// only below 0. A shield of 48 therefore lasts 48 hits, and the 49th kills.
			if (this.mounted == true || this.riding == true) {
				shield--;
				if (shield < 0) {
					 setMounted(false);
					 GameScreen.particles.add(new Effect(posX, posY, 2));
					 health = 0;
					 hurtTimer = 48;
					 dead = true;
					 blinking = false;
				 }
			} else {
				// A normal hit blocks further hits through hurtTimer 8. Death needs health below
				// 0, so health 3 survives a drain of 3 at 0.
				hurtTimer = 8;
				health -= healthDrain;
				if (health < 0) {
					health = 0;
					hurtTimer = 48;
					dead = true;
					blinking = false;
					GameScreen.particles.add(new Effect(posX, posY, 2));
				}
			}
			// True whenever the hit was accepted, even if only the shield absorbed it.
			return true;
		} else return false;
	}
}
