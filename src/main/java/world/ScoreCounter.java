package world;

/**
 * The player's position, motion, timers and score, which the play screen, the actors and the
 * high-score check read; Player extends it.
 */
public class ScoreCounter {
    public int posX;
    public int posY;
    public int direction;
    public int health;
    /** Upward speed of a jump, and the fall speed gravity builds up to. */
    public int jumpSpeed;
    public int hurtTimer;
    public int invincibleTimer;
    public int actionTimer;
    /** Score digits; [6] holds the units. */
    public int[] digits = new int[7];
    public int score;
    public StringBuffer scoreText = new StringBuffer();

    public int speedX;
    public int gravity;
    public int frameX;
    public int frameY;
    public int frameStep;
    public int animDelay;
    public boolean crouching;
    public boolean blocked;
    public boolean onGround;
    public boolean onPlatform;
    public boolean fire;
    public boolean switchWeapon;
    public boolean moveUp;
    public boolean moveDown;
    public boolean moveLeft;
    public boolean moveRight;
    public boolean noisy;
    public int walkDirection;

    /** frameStep is the width of a walk frame in the sprite sheet. */
    public ScoreCounter(int frameStep) {
        this.frameStep = frameStep;
    }

    /** A new game: no score yet and no timers running. */
    public void reset() {
        score = 0;
        scoreText.setLength(0);
        hurtTimer = 0;
        invincibleTimer = 0;
    }

    /** Places the player at a level's start, standing still. */
    public void spawnAt(int x, int y) {
        posX = x;
        posY = y;
        speedX = 0;
        gravity = 1;
        frameX = 0;
        hurtTimer = 0;
        invincibleTimer = 0;
        onGround = false;
        onPlatform = false;
    }
}
