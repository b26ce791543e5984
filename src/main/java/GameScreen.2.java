import util.Platform;
import util.SpriteList;

import world.TileMap;

import ui.Hud;

import engine.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gameplay screen: moves the player and draws the level, the projectiles,
 * the player sprite and the HUD each frame.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    /** Tile map */
    private static TileMap tileMap;

    /** Main player reference */
	public static Player player;

    private static Startup startup;

    /** Message texts; the first one is drawn on the board screen */
    private static StringBuffer[] messages = new StringBuffer[19];
    private static StringBuffer[] menuLabels = new StringBuffer[7];

    /** Text shown at the bottom of the screen while {@link #messageTimer} runs */
    private StringBuffer label;

    /** Frames left to show {@link #label} */
    private static int messageTimer;

    /**
     * Set to 92 when the game ends and returns to state 0.
     */
    private static int countdown;

    private int menuKind;

    private static Image background;

    /** True while the board screen is shown instead of gameplay */
    private static boolean boardMode;

    /** While set, projectiles stand still and confirming the board screen loads the next message */
    private static boolean paused;

    /** Current level number */
    private static int level;

    /** Frames for which the background flashes red */
    private static int flashCount;

    /** Red component of the flash colour */
    private static int colorR;

    /** Step added to {@link #colorR} each frame */
    private static int colorStep;

    /** Set to return to the menu */
    private boolean gameOver;

    /** Sprite sheets */
    private static Image[] images;

    /** Particle system manager */
    static SpriteList particles;
    /** Actor (enemy/collectible) list */
    private static SpriteList actors;
    /** Projectile list currently in flight */
    private static SpriteList bullets;

    /** Horizontal screen offset of the map view, in pixels */
    private static int offsetX;
    /** Vertical screen offset of the map view, in pixels */
    private static int offsetY;

    /** Camera target x */
    private static int comboCount;

    /** Camera target y */
    private static int bossHealth;

    /** Camera x, eased towards the target */
    private static int cameraX;

    /** Camera y, eased towards the target */
    private static int cameraY;

    /**
     * Updates the player unless the board screen is shown, then draws the frame.
     */
    public final void updateFrame()
	{
        // Movement runs only outside board mode. The drawing below runs in both modes.
        if( !boardMode )
		{
            // While loading or a back or exit request is pending, no movement or drawing happens
            // here. A back request takes precedence over exit.
            if( loading || backRequested || exitRequested )
			{
                if( backRequested )
				{
                    backFlag = true;
                }
                else if( exitRequested )
				{
                    exitFlag = true;
                }
                showScreen();
                return;
            }

            // A press is latched and turned into one frame of fire.
            if( actionPressed )
            {
                actionLatched = true;
                player.fire = true;
            }

            player.moveUp = keyUp;
            player.moveDown = keyDown;
            player.moveLeft = keyLeft;
            player.moveRight = keyRight;

            // keyHandled[0] makes weapon switching fire once per hold while it stays set.
            if( keyHeld[0] )
            {
                if( !keyHandled[0] )
                {
                    player.switchWeapon = true;
                    keyHandled[0] = true;
                }
            }

            if( player.inJet )
            {
                SpriteList bullets = GameScreen.bullets;
                Player hero = player;
                hero.blocked = false;
                hero.crouching = false;

                // While stunned, input is ignored and speed decays by 1 per frame toward 0.
                if( hero.stunTimer > 0 )
                {
                    hero.stunTimer -= 1;
                    if( hero.speedY < 0 )
                    {
                        hero.speedY++;
                    }

                    if( hero.speedX > 0 )
                    {
                        hero.speedX--;
                        hero.facing = -1;
                        hero.flashTimer = 8;
                    }
                    else if( hero.speedX < 0 )
                    {
                        hero.speedX++;
                        hero.facing = 1;
                        hero.flashTimer = 8;
                    }

                    // Blinking for 48 frames follows a stun. While blinkTimer runs, the hazard
                    // tiles 23 and 24 are ignored.
                    if( hero.stunTimer == 0 )
                    {
                        hero.blinkTimer = 48;
                    }
                }
                else
                {
                    if( hero.switchWeapon )
                    {
                        hero.mountJet( false );
                    }

                    if( hero.fire )
                    {
                        // fireDelay is set to 8 and decremented the same frame, so shots come at
                        // most once every 8 frames.
                        if( hero.fireDelay == 0 )
                        {
                            hero.fireDelay = 8;
                            hero.flashTimer = 24;

                            bullets.add( new Hitbox( 0, (byte) 0, hero.posX, hero.posY - 4, 1, 0 ) );
                        }
                    }

                    // Vertical jet speed is held within ±4 and decays by 1 per frame without
                    // input.
                    if( hero.moveUp )
                    {
                        if( hero.speedY > -4 )
                        {
                            hero.speedY--;
                        }
                    }
                    else if( hero.moveDown )
                    {
                        if( hero.speedY < 4 )
                        {
                            hero.speedY++;
                        }
                    }
                    else if( hero.speedY < 0 )
                    {
                        hero.speedY++;
                    }
                    else if( hero.speedY > 0 )
                    {
                        hero.speedY--;
                    }

                    if( hero.moveLeft )
                    {
                        if( hero.speedX > -4 )
                        {
                            hero.speedX--;
                        }
                        hero.facing = -1;
                    }
                    else if( hero.moveRight )
                    {
                        if( hero.speedX < 4 )
                        {
                            hero.speedX++;
                        }
                        hero.facing = 1;
                    }
                    else if( hero.speedX > 0 )
                    {
                        hero.speedX--;
                    }
                    else if( hero.speedX < 0 )
                    {
                        hero.speedX++;
                    }
                }

                if( hero.fireDelay > 0 )
                {
                    hero.fireDelay--;
                }

                if( hero.blinkTimer > 0 )
                {
                    hero.blinkTimer--;
                }

                if( hero.animDelay > 0 )
                {
                    hero.animDelay--;
                }
                else
                {
                    // animDelay 1 advances the frame every other frame, so frameX alternates
                    // between 0 and 24.
                    hero.animDelay = 1;

                    hero.frameX += 24;

                    if( hero.frameX > 24 )
                    {
                        hero.frameX = 0;
                    }
                }

                hero.frameY = 0;

                // Tiles are 16 pixels, so >> 4 gives the cell. For example, posX 40 plus 8 plus
                // speedX 3 is 51, which is column 3.
                int tileX = ( hero.posX + 8 + hero.speedX ) >> 4;
                int topRow = ( hero.posY + 6 + hero.speedY ) >> 4;
                int bottomRow = ( hero.posY + 20 + hero.speedY ) >> 4;
                int topTile, bottomTile;

                // Rows outside the map read as 255, the same value written into cleared cells.
                if( topRow >= 0 && topRow < TileMap.rows )
                {
                    topTile = TileMap.getTile( tileX, topRow );
                }
                else
                {
                    topTile = 255;
                }

                if( bottomRow >= 0 && bottomRow < TileMap.rows )
                {
                    bottomTile = TileMap.getTile( tileX, bottomRow );
                }
                else
                {
                    bottomTile = 255;
                }

                // Touching solid tiles does not stop the jet. It only calls tryFire with 1.
                if(
                   ( topTile <= TileMap.solidMax ) ||
                   ( bottomTile <= TileMap.solidMax )
                 )
                {
                    hero.tryFire( 1 );
                }

                hero.posX += hero.speedX;
                hero.posY += hero.speedY;

                if( hero.posX < 0 )
                {
                    hero.posX = 0;
                }

                // posY stays between 14 and 30 above the map bottom. For example, 12 rows give a
                // maximum of 162.
                if( hero.posY < 14 )
                {
                    hero.posY = 14;
                }
                else if( hero.posY > ( TileMap.rows << 4 ) - 30 )
                {
                    hero.posY = ( TileMap.rows << 4 ) - 30;
                }

                // The jet drifts right 1 pixel per frame after the clamp, and there is no
                // right-edge clamp in jet mode.
                hero.posX += 1;

                // The flags are cleared so every frame starts from fresh input. fire and
                // switchWeapon are only set again on a new press.
                hero.moveUp = false;
                hero.moveLeft = false;
                hero.moveRight = false;
                hero.moveDown = false;
                hero.fire = false;
                hero.switchWeapon = false;
                hero.nearVehicle = false;
            }
            else
            {
                SpriteList bullets = GameScreen.bullets;
                SpriteList particles = GameScreen.particles;
                Player hero = player;
                hero.blocked = false;

                int tileX = ( hero.posX + 8 + hero.speedX ) >> 4;
                int footRow = ( hero.posY + 15 + hero.speedY ) >> 4;

                if( hero.stunTimer > 0 )
                {
                    hero.stunTimer--;
                    if( hero.speedY < 0 )
                    {
                        hero.speedY++;
                    }

                    if( hero.speedX > 0 )
                    {
                        hero.speedX--;
                        hero.facing = 1;
                        hero.flashTimer = 8;
                    }
                    else if( hero.speedX < 0 )
                    {
                        hero.speedX++;
                        hero.facing = -1;
                        hero.flashTimer = 8;
                    }

                    // As in the jet, the end of a stun starts 48 frames of blinking.
                    if( hero.stunTimer == 0 )
                    {
                        hero.blinkTimer = 48;
                    }
                }
                else
                {
                    // Switching while on foot mounts the tank when near a vehicle and otherwise
                    // cycles the weapon.
                    if( hero.switchWeapon && !hero.inTank && !hero.inJet )
                    {
                        if( hero.nearVehicle )
                        {
                            hero.mountTank( true );
                        }
                        else
                        {
                            hero.weapon++;

                            if( hero.weapon > 1 )
                            {
                                hero.weapon = 0;
                            }

                            // This requires hasWeapon to hold true for index 0 or 1, or the loop
                            // does not end. Only indexes 0 and 1 are ever selected.
                            while( !hero.hasWeapon[hero.weapon] )
                            {
                                hero.weapon++;
                                if( hero.weapon > 1 )
                                {
                                    hero.weapon = 0;
                                }
                            }
                        }
                    }
                    else if( hero.switchWeapon && hero.inTank )
                    {
                        hero.mountTank( false );
                    }

                    if( hero.moveUp && !hero.inTank )
                    {
                        if( hero.onGround )
                        {
                            // A jump starts only from the ground. jumpTime counts the frames up is
                            // held and is reset on landing.
                            hero.speedY = -hero.jumpSpeed;
                            hero.gravity = 1;
                        }

                        hero.jumpTime++;
                    }
                    else if( hero.moveUp && !hero.inTank )
                    {
                        if( hero.speedY > -4 )
                        {
                            hero.speedY--;
                        }

                        hero.gravity = 0;
                    }
                    else if( hero.jumpTime < 10 )
                    {
                        // Releasing up within the first 10 frames doubles gravity, so a short
                        // press gives a lower jump.
                        hero.gravity = 2;
                    }

                    if( hero.fire )
                    {
                        if( hero.fireDelay == 0 )
                        {
                            boolean fire = false;
                            // The 8-frame delay and flash restart even when both ammo and clips
                            // are empty and nothing fires.
                            hero.fireDelay = 8;
                            hero.flashTimer = 24;

                            if( !hero.inTank )
                            {
                                // A round comes from ammo first. When ammo is empty a clip is
                                // spent and ammo is refilled to clipSize without taking a round
                                // for this shot. For example, ammo 0, clips 2 and clipSize 10 end
                                // as clips 1 and ammo 10.
                                if( hero.ammo[hero.weapon] > 0 )
                                {
                                    hero.ammo[hero.weapon] = hero.ammo[hero.weapon] - 1;
                                    fire = true;
                                }
                                else if( hero.clips[hero.weapon] > 0 )
                                {
                                    hero.clips[hero.weapon] = hero.clips[hero.weapon] - 1;
                                    hero.ammo[hero.weapon] = hero.clipSize[hero.weapon];
                                    fire = true;
                                }
                            }
                            else
                            {
                                fire = true;
                            }

                            if( fire )
                            {
                                if( hero.inTank )
                                {
                                    bullets.add( new Hitbox( 0, (byte) 3, hero.posX, hero.posY - 12, hero.facing, 0 ) );
                                }
                                else
                                {
                                    switch( hero.weapon )
                                    {
                                        case 0:
                                            bullets.add( new Hitbox( 0, (byte) 0, hero.posX, hero.posY - 4, hero.facing, 0 ) );
                                            break;
                                        case 1:
                                            bullets.add( new Hitbox( 0, (byte) 1, hero.posX, hero.posY - 2, hero.facing * 6, -6 ) );
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }

                    hero.crouching = false;

                    // Holding down on ground or a platform crouches and slows the player by 1 per
                    // frame. Left and right are not read while down is held.
                    if( hero.moveDown && ( hero.onGround || hero.onPlatform ) && !hero.inTank )
                    {
                        hero.crouching = true;

                        if( hero.speedX > 0 )
                        {
                            hero.speedX--;
                        }
                        else if( hero.speedX < 0 )
                        {
                            hero.speedX++;
                        }

                        hero.frameX = 63;
                    }
                    else if( hero.moveDown )
                    {
                        if( hero.speedY < 4 )
                        {
                            hero.speedY++;
                        }
                    }
                    else if( hero.moveLeft )
                    {
                        // The tank moves at a fixed 1 pixel per frame, with no acceleration.
                        if( hero.inTank )
                        {
                            hero.speedX = -1;
                        }
                        else if( hero.speedX > -hero.maxSpeed )
                        {
                            hero.speedX--;
                        }

                        hero.facing = -1;
                    }
                    else if( hero.moveRight )
                    {
                        if( hero.inTank )
                        {
                            hero.speedX = 1;
                        }
                        else if( hero.speedX < hero.maxSpeed )
                        {
                            hero.speedX++;
                        }

                        hero.facing = 1;
                    }
                    else if( hero.speedX > 0 )
                    {
                        hero.speedX--;
                    }
                    else if( hero.speedX < 0 )
                    {
                        hero.speedX++;
                    }
                    else if( hero.onGround )
                    {
                        if( hero.inTank )
                        {
                            hero.frameX = 24;
                        }
                        else
                        {
                            if( hero.fireDelay > 0 )
                            {
                                // While fireDelay runs, the standing frame is used and the ledge
                                // pose is skipped.
                                hero.frameX = 21;
                            }
                            else
                            {
                                // Crouch at a ledge edge
                                if( hero.facing > 0 && footRow >= 0 && tileX < TileMap.cols
                                    && TileMap.getTile( tileX + 1, footRow ) <= TileMap.solidMax
                                    && ( footRow == 0 || TileMap.getTile( tileX + 1, footRow - 1 ) > TileMap.solidMax ) )
                                {
                                    // Checking footRow == 0 first avoids reading the row above the
                                    // map.
                                    hero.crouching = true;
                                }
                                else if( hero.facing < 0 && footRow >= 0 && tileX > 0
                                        && TileMap.getTile( tileX - 1, footRow ) <= TileMap.solidMax
                                        && ( footRow == 0 || TileMap.getTile( tileX - 1, footRow - 1 ) > TileMap.solidMax ) )
                                {
                                    hero.crouching = true;
                                }

                                if( hero.crouching )
                                {
                                    hero.frameX = 63;
                                }
                                else
                                {
                                    hero.frameX = 21;
                                }
                            }
                        }
                    }
                }

                if( hero.fireDelay > 0 )
                {
                    hero.fireDelay--;
                }

                if( hero.blinkTimer > 0 )
                {
                    hero.blinkTimer--;
                }

                if( hero.animDelay > 0 )
                {
                    hero.animDelay--;
                }
                else
                {
                    hero.animDelay = 1;

                    if( hero.inTank )
                    {
                        hero.animDelay = 4;

                        if( hero.speedX != 0 )
                        {
                            hero.frameX += hero.frameStep;

                            if( hero.frameX > 24 || hero.frameX < 24 )
                            {
                                hero.frameStep = -hero.frameStep;
                            }
                        }
                        else
                        {
                            hero.frameX = 24;
                        }
                    }
                    else if( hero.onGround || hero.onPlatform )
                    {
                        if( !hero.crouching )
                        {
                            // The walk cycle runs 0, 21, 42, 42, 21, 0, 0, 21, so each end frame
                            // is shown twice as frameStep flips.
                            if( hero.speedX != 0 )
                            {
                                hero.frameX += hero.frameStep;
                                if( hero.frameX > 42 )
                                {
                                    hero.frameStep = -21;
                                    hero.frameX = 42;
                                }
                                else if( hero.frameX < 0 )
                                {
                                    hero.frameStep = 21;
                                    hero.frameX = 0;
                                }
                            }
                        }
                        else if( !hero.crouching )
                        {
                            hero.frameX = 0;
                        }
                    }
                }

                int centerCol = ( hero.posX + 8 + hero.speedX ) >> 4;
                int centerRow = ( hero.posY + 15 + hero.speedY ) >> 4;
                int centerTile;

                // Row 0, like rows outside the map, reads as 255 here.
                if( centerRow > 0 && centerRow < TileMap.rows )
                {
                    centerTile = TileMap.getTile( centerCol, centerRow );
                }
                else
                {
                    centerTile = 255;
                }

                // Tiles 23 and 24 act only in state 3, and never while stunned or blinking. The
                // player is hidden and effect 8 or 9 is chosen by direction.
                if( getState() == 3 && hero.stunTimer == 0 && hero.blinkTimer == 0 &&
                    ( centerTile > 22 ) && ( centerTile < 25 ) )
                {
                    if( hero.speedX < 0 )
                    {
                        particles.add( new Effect( hero.posX, hero.posY, 8 ) );
                    }
                    else
                    {
                        particles.add( new Effect( hero.posX, hero.posY, 9 ) );
                    }

                    hero.visible = false;

                    hero.tryFire( hero.lives + 1 );
                }

                // The slope snap only applies while not rising. This branch replaces the head,
                // floor and wall checks for the frame, so no wall stops the player on a slope
                // tile.
                if( centerTile >= TileMap.slopeLeft && centerTile <= TileMap.slopeRight && hero.speedY >= 0 )
                {
                    if( hero.facing < 0 )
                    {
                        hero.frameY = 28;
                    }
                    else
                    {
                        hero.frameY = 0;
                    }

                    if( centerRow >= 0 )
                    {
                        if( centerTile == TileMap.slopeLeft )
                        {
                            // This rests the feet on the slope surface for the column under the
                            // player's centre. For example, centerRow 5 and posX+8+speedX = 70
                            // give 96 - 16 - 6 - 1 = 73.
                            hero.posY = ( ( centerRow + 1 ) << 4 ) - 16 - ( ( hero.posX + 8 + hero.speedX ) % 16 ) - 1;

                            hero.onGround = true;
                            hero.speedY = 0;
                        }

                        if( centerTile == TileMap.slopeRight )
                        {
                            // This is the mirror of the slope above: with centerRow 5 and a centre
                            // at 70, posY = 96 - 16 - (16 - 6) - 1 = 69.
                            hero.posY = ( ( centerRow + 1 ) << 4 ) - 16 - ( 16 - ( ( hero.posX + 8 + hero.speedX ) % 16 ) ) - 1;

                            hero.onGround = true;
                            hero.speedY = 0;
                        }
                    }
                }
                else
                {
                    if( hero.speedY < 0 )
                    {
                        int leftCol = ( hero.posX + hero.speedX ) >> 4;
                        int rightCol = ( hero.posX + 15 + hero.speedX ) >> 4;
                        // A head row above the map counts as open air, so the player keeps rising
                        // there.
                        int headRow = ( hero.posY + hero.speedY ) >> 4;

                        if( headRow >= 0 )
                        {
                            if(
                                TileMap.getTile( leftCol, headRow ) > TileMap.solidMax &&
                                TileMap.getTile( rightCol, headRow ) > TileMap.solidMax
                              )
                            {
                                hero.onGround = false;

                                if( hero.inTank )
                                {
                                    hero.frameX = 0;
                                }
                                else
                                {
                                    hero.frameX = 84;
                                }

                                // Gravity is added only while speedY is below jumpSpeed, which
                                // caps fall speed near jumpSpeed.
                                if( hero.speedY < hero.jumpSpeed )
                                {
                                    hero.speedY += hero.gravity;
                                }
                            }
                            else
                            {
                                hero.speedY = 0;
                                // Hitting a ceiling stops the rise and places the player just
                                // below that tile row.
                                hero.posY = ( headRow << 4 ) + TileMap.tileOffset + 1;
                            }
                        }
                        else
                        {
                            hero.onGround = false;

                            if( hero.speedY < hero.jumpSpeed )
                            {
                                hero.speedY += hero.gravity;
                            }

                            if( hero.inTank )
                            {
                                hero.frameX = 0;
                            }
                            else
                            {
                                hero.frameX = 84;
                            }
                        }
                    }
                    else
                    {
                        int leftCol = ( hero.posX + hero.speedX ) >> 4;
                        int rightCol = ( hero.posX + 13 + hero.speedX ) >> 4;

                        // The floor probe is 16 pixels below posY. Its right edge is 13 pixels in,
                        // narrower than the 15 used for the head.
                        int gy = ( hero.posY + 16 + hero.speedY ) >> 4;

                        if( gy >= 0 && gy < TileMap.rows )
                        {
                            // Landing tests against platformMax, while head and wall tests use
                            // solidMax.
                            if(
                                TileMap.getTile( leftCol, gy ) > TileMap.platformMax &&
                                TileMap.getTile( rightCol, gy ) > TileMap.platformMax
                              )
                            {
                                hero.onGround = false;

                                if( hero.inTank )
                                {
                                    hero.frameX = 0;
                                }
                                else
                                {
                                    hero.frameX = 84;
                                }

                                if( hero.speedY < hero.jumpSpeed )
                                {
                                    hero.speedY += hero.gravity;
                                }
                            }
                            else
                            {
                                // The landing frame is set only on the frame the player lands, not
                                // while standing.
                                if( !hero.onGround && !hero.onPlatform )
                                {
                                    if( hero.inTank )
                                    {
                                        hero.frameX = 24;
                                    }
                                    else
                                    {
                                        hero.frameX = 0;
                                    }
                                }

                                hero.onGround = true;
                                hero.jumpTime = 0;
                                hero.speedY = 0;
                                hero.gravity = 1;
                                // Landing puts the feet on the tile top. For example, gy 10 gives
                                // posY 144.
                                hero.posY = ( gy << 4 ) - 16;

                                // Holding down on tile 8 outside state 2 replaces it with the tile
                                // above it and drops through.
                                if( hero.moveDown && getState() != 2 )
                                {
                                    int k;

                                    if( TileMap.getTile( leftCol, gy ) == 8 )
                                    {
                                        TileMap.setTile( leftCol, gy, TileMap.getTile( leftCol, gy - 1 ) );
                                        k = 3;
                                        while( --k >= 0 )
                                        {
                                            particles.add( new Effect( hero.posX, hero.posY + 12, 12 ) );
                                        }
                                        particles.add( new Effect( hero.posX, hero.posY + 16, 11 ) );
                                    }
                                    else if( TileMap.getTile( rightCol, gy ) == 8 )
                                    {
                                        TileMap.setTile( rightCol, gy, TileMap.getTile( leftCol, gy - 1 ) );
                                        k = 3;
                                        while( --k >= 0 )
                                        {
                                            particles.add( new Effect( hero.posX, hero.posY + 12, 12 ) );
                                        }
                                        particles.add( new Effect( hero.posX, hero.posY + 16, 11 ) );
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Falling below the last row calls tryFire with lives+4 and rests the
                            // player on the bottom row.
                            if( gy >= TileMap.rows )
                            {
                                hero.tryFire( hero.lives + 4 );
                                hero.posY = ( TileMap.rows << 4 ) - 16;
                                hero.speedY = 0;
                            }
                            else
                            {
                                hero.onGround = false;
                                if( hero.inTank )
                                {
                                    hero.frameX = 0;
                                }
                                else
                                {
                                    hero.frameX = 84;
                                }

                                if( hero.speedY < hero.jumpSpeed )
                                {
                                    hero.speedY += hero.gravity;
                                }
                            }
                        }
                    }

                    // Walls are probed 8 pixels below posY in the column of the leading edge after
                    // this frame's move.
                    int wallRow = ( hero.posY + 8 + hero.speedY ) >> 4;

                    if( hero.facing < 0 )
                    {
                        int wallCol = ( hero.posX + hero.speedX ) >> 4;
                        hero.frameY = 28;

                        if(
                            wallRow >= 0 &&
                            TileMap.getTile( wallCol, wallRow ) <= TileMap.solidMax
                          )
                        {
                            hero.blocked = true;
                            hero.speedX = 0;
                            // A left wall snaps posX to the wall column plus TileMap.tileOffset.
                            hero.posX = ( wallCol << 4 ) + TileMap.tileOffset;
                        }
                    }
                    else if( hero.facing > 0 )
                    {
                        int wallCol = ( hero.posX + 15 + hero.speedX ) >> 4;
                        int wallTile;

                        hero.frameY = 0;

                        if(
                            wallRow >= 0 &&
                            ( wallTile = TileMap.getTile( wallCol, wallRow ) ) <= TileMap.solidMax
                          )
                        {
                            if( hero.inTank )
                            {
                                // The tank breaks through tiles 6 to 8, moving upwards
                                while( wallRow > 0 && wallTile > 5 && wallTile < 9 )
                                {
                                    int k;

                                    // The tank breaks tiles 6 to 8 upward in the wall column. Row
                                    // 0 is never broken since the loop needs wallRow > 0.
                                    TileMap.setTile( wallCol, wallRow, 255 );
                                    k = 2;
                                    while( --k >= 0 )
                                    {
                                        particles.add(
                                                        new Effect( hero.posX + GameCanvas.randomInt( 16, 16 ),
                                                                    ( wallRow << 4 ) + GameCanvas.randomInt( 0, 16 ),
                                                                    3
                                                                  )
                                                     );

                                        particles.add(
                                                        new Effect( hero.posX + GameCanvas.randomInt( 16, 16 ),
                                                                    ( wallRow << 4 ) + GameCanvas.randomInt( 0, 16 ),
                                                                    4
                                                                  )
                                                     );

                                        particles.add(
                                                        new Effect( hero.posX,
                                                                    hero.posY,
                                                                    12
                                                                  )
                                                     );
                                    }

                                    if( --wallRow >= 0 )
                                    {
                                        wallTile = TileMap.getTile( wallCol, wallRow );
                                    }
                                }

                                // After breaking, the tile left at wallRow is checked again, and a
                                // remaining solid tile still stops the tank.
                                if( TileMap.getTile( wallCol, wallRow ) <= TileMap.solidMax )
                                {
                                    hero.speedX = 0;
                                    hero.posX = ( wallCol << 4 ) - 16;
                                }
                            }
                            else
                            {
                                hero.blocked = true;
                                hero.speedX = 0;
                                // A right wall puts the player's 16-pixel width flush against it.
                                // For example, wall column 7 gives posX 96.
                                hero.posX = ( wallCol << 4 ) - 16;
                            }
                        }
                    }
                }

                hero.posX += hero.speedX;
                hero.posY += hero.speedY;

                if( hero.posX < 0 )
                {
                    hero.posX = 0;
                }

                // posX is kept within the map width. For example, 100 columns allow at most 1584.
                if( hero.posX > ( TileMap.cols << 4 ) - 16 )
                {
                    hero.posX = ( TileMap.cols << 4 ) - 16;
                }

                // The stun frame overrides any pose chosen above.
                if( hero.stunTimer > 0 )
                {
                    hero.frameX = 105;
                }

                // These are the same resets as in jet mode, so a held fire or switch does not
                // repeat on later frames.
                hero.moveUp = false;
                hero.moveLeft = false;
                hero.moveRight = false;
                hero.moveDown = false;
                hero.fire = false;
                hero.switchWeapon = false;
                hero.nearVehicle = false;
            }
        }

        try
        {
            if( redraw )
            {
                // The clip is reset because the previous frame ends with a small clip from the
                // HUD.
                graphics.setClip( 0, 0, width, height );

                /**
                 * Scroll the screen to view player.
                 */
                if( !player.finished )
                {
                    /**
                     * Offset view horizontally.
                     */
                    if( player.facing > 0 || player.inJet )
                    {
                        // comboCount holds the horizontal camera target. It leads the player by a
                        // quarter of the screen in the facing direction, and is always ahead in
                        // the jet. A width of 176 gives a 44-pixel lead.
                        comboCount = player.posX + ( width >> 2 );
                    }
                    else
                    {
                        comboCount = player.posX - ( width >> 2 );
                    }

                    /**
                     * Offset view verticaly.
                     */
                    if( !player.onGround )
                    {
                        // bossHealth holds the vertical camera target: the player itself while
                        // airborne, and a quarter screen off when grounded.
                        bossHealth = player.posY;
                    }
                    else if( player.speedY < 0 )
                    {
                        bossHealth = player.posY + ( height >> 2 );
                    }
                    else
                    {
                        bossHealth = player.posY - ( height >> 2 );
                    }

                    /**
                     * Ease the camera towards the target.
                     */
                    if( cameraX < comboCount - 8 )
                    {
                        // Outside 8 pixels of the target the camera moves 8 pixels per frame, and
                        // inside it snaps. For example, cameraX 100 with target 130 goes 108, 116,
                        // 124, 130.
                        cameraX += 8;
                    }
                    else if( cameraX > comboCount + 8 )
                    {
                        cameraX -= 8;
                    }
                    else
                    {
                        cameraX = comboCount;
                    }

                    if( cameraY < bossHealth - 16 )
                    {
                        // Vertically the snap window is 16 pixels but the step is still 8, so the
                        // camera settles once within 16 of bossHealth.
                        cameraY += 8;
                    }
                    else if( cameraY > bossHealth + 16 )
                    {
                        cameraY -= 8;
                    }
                    else
                    {
                        cameraY = bossHealth;
                    }

                    /**
                     * Move the map view to the camera position.
                     */
                    TileMap.setCamera( cameraX, cameraY );

                    int tileValue, tx, k, scanY, scanX;

                    /**
                     * Create related objects from map data in view.
                     */
                    scanY = TileMap.startRow + TileMap.viewRows + 2;
                    // The scan walks viewRows+4 rows from startRow+viewRows+2 down to startRow-1,
                    // and viewCols+4 columns likewise, so objects just outside the view spawn
                    // before they scroll in. For example, startRow 5 and viewRows 10 scan rows 17
                    // down to 4.
                    k = TileMap.viewRows + 4;

                    while( --k >= 0 )
                    {
                        // Cells outside the map are skipped by the bounds test, so the margin can
                        // run past any edge without reading out of range.
                        scanX = TileMap.startCol + TileMap.viewCols + 2;
                        tx = TileMap.viewCols + 4;

                        while( --tx >= 0 )
                        {
                            /**
                             * If tile contains object, and in the map,
                             * evaluates the value of the tile.
                             */
                            if( scanX >= 0 && scanY >= 0 && scanX < TileMap.cols && scanY < TileMap.rows
                                && ( tileValue = TileMap.getTile( scanX, scanY ) ) > 38 && tileValue < 255 )
                            {
                                if( tileValue == 39 )
                                {
                                    actors.add( new Actor( scanX, scanY, 13, 0, 2 ) );
                                }

                                if( tileValue >= 40 && tileValue <= 43 )
                                {
                                    actors.add( new Actor( scanX, scanY, 14, tileValue - 40, 2 ) );
                                }

                                if( tileValue == 44 )
                                {
                                    actors.add( new Actor( scanX, scanY, 10, 0, 4 ) );
                                }

                                if( tileValue == 45 )
                                {
                                    actors.add( new Actor( scanX, scanY, 11, 0, 4 ) );
                                }

                                if( tileValue == 46 )
                                {
                                    actors.add( new Actor( scanX, scanY, 20, 0, 9 ) );
                                }

                                if( tileValue == 47 )
                                {
                                    actors.add( new Actor( scanX, scanY, 17, 0, 4 ) );
                                }

                                if( tileValue == 49 )
                                {
                                    actors.add( new Actor( scanX, scanY, 0, 0, 4 ) );
                                    TileMap.setTile( scanX, scanY, TileMap.getTile( scanX + 1, scanY ) );
                                }

                                if( tileValue == 50 )
                                {
                                    actors.add( new Actor( scanX, scanY, 0, 5, 8 ) );
                                    TileMap.setTile( scanX, scanY, TileMap.getTile( scanX + 1, scanY ) );
                                }

                                if( tileValue == 51 )
                                {
                                    actors.add( new Actor( scanX, scanY, 1, 5, 8 ) );
                                }

                                if( tileValue == 52 )
                                {
                                    actors.add( new Actor( scanX, scanY, 2, 5, 2 ) );
                                }

                                if( tileValue == 53 )
                                {
                                    actors.add( new Actor( scanX, scanY, 3, 2, 4 ) );
                                }

                                if( tileValue == 54 )
                                {
                                    actors.add( new Actor( scanX, scanY, 4, 0, 2 ) );
                                }

                                if( tileValue == 55 )
                                {
                                    actors.add( new Actor( scanX, scanY, 4, 1, 2 ) );
                                }

                                if( tileValue == 56 )
                                {
                                    actors.add( new Actor( scanX, scanY, 9, 1, 9 ) );
                                }

                                if( tileValue == 57 )
                                {
                                    actors.add( new Actor( scanX, scanY, 0, 50, 4 ) );
                                    TileMap.setTile( scanX, scanY, TileMap.getTile( scanX + 1, scanY ) );
                                }

                                if( tileValue == 58 )
                                {
                                    actors.add( new Actor( scanX, scanY, 0, 55, 8 ) );
                                    TileMap.setTile( scanX, scanY, TileMap.getTile( scanX + 1, scanY ) );
                                }

                                if( tileValue == 59 )
                                {
                                    actors.add( new Actor( scanX, scanY, 6, 55, 9 ) );
                                }

                                if( tileValue == 60 )
                                {
                                    actors.add( new Actor( scanX, scanY, 5, 55, 8 ) );
                                }

                                if( tileValue == 61 )
                                {
                                    actors.add( new Actor( scanX, scanY, 6, 4, 9 ) );
                                }

                                if( tileValue == 63 )
                                {
                                    actors.add( new Actor( scanX, scanY, 8, 55, 8 ) );
                                }

                                if( tileValue == 64 )
                                {
                                    actors.add( new Actor( scanX, scanY, 19, 55, 3 ) );
                                }

                                if( tileValue > 64 && tileValue < 69 )
                                {
                                    actors.add( new Actor( scanX, scanY, 16, 0, tileValue - 64 ) );
                                }

                                if( tileValue == 79 )
                                {
                                    TileMap.setTile( scanX, scanY, 8 );
                                    actors.add( new Actor( scanX, scanY, 15, tileValue - 79, 2 ) );
                                }

                                if( tileValue == 80 )
                                {
                                    TileMap.setTile( scanX, scanY, 8 );
                                    actors.add( new Actor( scanX, scanY, 15, tileValue - 80, 2 ) );
                                }

                                /**
                                 * Once a tile has spawned an object,
                                 * it is cleared from the map.
                                 */
                                if( TileMap.getTile( scanX, scanY ) > 38 )
                                {
                                    // Cleared cells become 255, which the scan condition excludes,
                                    // so each map object spawns only once. Tiles 79 and 80 were
                                    // rewritten to 8 first and so survive this step. Tiles 49, 50,
                                    // 57 and 58 took their right neighbour's value, which is
                                    // cleared too if it is above 38. In-range values with no
                                    // branch above, such as 48 or 62, spawn nothing and are still
                                    // cleared.
                                    TileMap.setTile( scanX, scanY, 255 );
                                }
                            }

                            scanX--;
                        }

                        scanY--;
                    }
                }

                /**
                 * Generate background colors.
                 */
                switch( getState() )
                {
                    case 1:
                    {
                        switch( getSubState() )
                        {
                            case 1:
                            {
                                int k, scanY, tx;

                                /**
                                 * Generates simple background.
                                 */
                                scanY = offsetY;
                                graphics.setColor( 0, 0, 0 );
                                graphics.fillRect( 0, 0, width, scanY );

                                for( k = 8; --k >= 0; )
                                {
                                    // There are 8 bands of 4 pixels, darkest first. k 7 gives (88,
                                    // 44, 52) and k 0 gives (200, 100, 80).
                                    graphics.setColor( 200 - ( k << 4 ), 100 - ( k << 3 ), 80 - ( k << 2 ) );
                                    graphics.fillRect( 0, scanY, width, 4 );

                                    scanY += 4;
                                }

                                scanY = offsetY + 14;

                                tx = TileMap.bgOffset;

                                // The strip repeats 64-pixel copies (width >> 6) + 2 times. For
                                // example, a width of 176 draws 4 copies spanning 256 pixels.
                                k = ( width >> 6 ) + 2;

                                for( ; --k >= 0; )
                                {
                                    graphics.drawImage(
                                                    TileMap.levelImages[4],
                                                    tx, scanY, Graphics.TOP | Graphics.LEFT );

                                    tx += 64;
                                }

                                graphics.setColor( 0, 0, 0 );
                                graphics.fillRect( 0, scanY + 50, width, height - scanY );
                                break;
                            }

                            default:
                                /**
                                 * Flash red while flashCount runs, otherwise black.
                                 */
                                if( flashCount > 0 )
                                {
                                    // flashCount only counts down on frames that draw this
                                    // background.
                                    flashCount--;

                                    colorR += colorStep;

                                    // The red bounces between 0 and 128 in steps of 64. Starting
                                    // at 0 with step 64, it goes 64, 128, then back down 64, 0.
                                    if( colorR > 128 )
                                    {
                                        colorR = 128;
                                        colorStep = -64;
                                    }
                                    else if( colorR < 0 )
                                    {
                                        colorR = 0;
                                        colorStep = 64;
                                    }

                                    graphics.setColor( colorR, 0, 0 );
                                }
                                else
                                {
                                    graphics.setColor( 0, 0, 0 );
                                }

                                graphics.fillRect( 0, 0, width, height );
                                break;
                        }

                        break;
                    }

                    case 2:
                    {
                        switch( getSubState() )
                        {
                            case 1:
                            {
                                int k, scanY, tx;

                                scanY = offsetY;
                                graphics.setColor( 0, 0, 0 );
                                graphics.fillRect( 0, 0, width, scanY );

                                for( k = 12; --k >= 0; )
                                {
                                    // There are 12 bands, 48 pixels in all. k 11 gives (24, 12,
                                    // 156).
                                    graphics.setColor( 200 - ( k << 4 ), 100 - ( k << 3 ), 200 - ( k << 2 ) );
                                    graphics.fillRect( 0, scanY, width, 4 );

                                    scanY += 4;
                                }

                                scanY = 5;
                                scanY += offsetY;

                                tx = TileMap.bgOffset;

                                k = ( width >> 6 ) + 2;

                                for( ; --k >= 0; )
                                {
                                    graphics.drawImage(
                                                    TileMap.levelImages[4],
                                                    tx, scanY, Graphics.TOP | Graphics.LEFT );

                                    tx += 64;
                                }
                                // The strip starts 5 below offsetY and spans 59 pixels, so the
                                // sand fill runs from offsetY+64 to offsetY+128.
                                scanY += 59;

                                graphics.setColor( 228, 181, 106 );
                                graphics.fillRect( 0, scanY,
                                                    width, ( offsetY + 128 ) - scanY );
                                scanY = ( offsetY + 128 );

                                graphics.setColor( 0, 0, 0 );
                                graphics.fillRect( 0, scanY, width, height - scanY );
                                break;
                            }

                            case 2:
                            {
                                graphics.setColor( 0, 0, 0 );
                                graphics.fillRect( 0, 0, width, height );
                                break;
                            }

                            default:
                                break;
                        }
                        break;
                    }

                    case 3:
                    {
                        int offsetFraction, k, scanY, tx;

                        // This centres the 64-pixel strip vertically. For example, a height of 208
                        // puts it at 72.
                        offsetFraction = ( height >> 1 ) - 32;

                        if( flashCount > 0 )
                        {
                            flashCount--;

                            colorR += colorStep;

                            if( colorR > 128 )
                            {
                                colorR = 128;
                                colorStep = -64;
                            }
                            else if( colorR < 0 )
                            {
                                colorR = 0;
                                colorStep = 64;
                            }

                            graphics.setColor( colorR, 0, 0 );
                        }
                        else
                        {
                            graphics.setColor( 0, 0, 0 );
                        }

                        graphics.fillRect( 0, 0, width, offsetFraction );

                        offsetFraction = ( height >> 1 ) - 32;
                        tx = TileMap.bgOffset;

                        k = ( width >> 6 ) + 2;

                        for( ; --k >= 0; )
                        {
                            graphics.drawImage(
                                            TileMap.levelImages[4],
                                            tx, offsetFraction, Graphics.TOP | Graphics.LEFT );

                            tx += 64;
                        }

                        graphics.setColor( 0, 0, 0 );
                        graphics.fillRect( 0, offsetFraction + 64, width, 64 );

                        scanY = offsetY;
                        scanY += 128;

                        graphics.setColor( 0, 0, 0 );
                        graphics.fillRect( 0, scanY, width, height - scanY );
                        break;
                    }

                    default:
                        break;
                }

                // The call with true comes before the map and the call with false after it, so
                // anything painted by the first is covered by tiles.
                updateAndDraw( true );

                /**
                 * Display map.
                 */
                TileMap.draw(
                            graphics,
                            offsetX, offsetY
                            );

                updateAndDraw( false );

                /**
                 * Update projectiles.
                 */
                int index = bullets.count;
                // Bullets are walked from the last slot down. Slots can be null because dead
                // bullets are nulled below rather than removed.
                while( --index >= 0 )
                {
                    Hitbox bullet = (Hitbox) bullets.items[index];
                    if( bullet != null )
                    {
                        // While paused, bullets neither move nor age, but they are still tested
                        // against the player and the actors and still drawn.
                        if( !paused )
                        {
                            SpriteList particles = GameScreen.particles;

                            int tx = ( bullet.posX + ( bullet.width >> 1 ) + bullet.speedX ) >> 4;

                            int scanY = ( bullet.posY + ( bullet.height >> 1 ) ) >> 4;

                            // life drops by one per unpaused frame, and at 0 the bullet dies. A
                            // bullet whose centre column leaves the map, or whose row reaches
                            // TileMap.rows, also dies. Rows above the map are allowed.
                            if( bullet.life > 0 )
                            {
                                bullet.life--;

                                if( scanY < TileMap.rows && tx >= 0 && tx < TileMap.cols )
                                {
                                    switch( bullet.type )
                                    {
                                        case 0:
                                        {
                                            // Type 0 tests the tile at its next column before
                                            // moving, so it is marked dead on the frame before it
                                            // would enter a platform or solid tile.
                                            if( scanY >= 0 && TileMap.getTile( tx, scanY ) <= TileMap.platformMax )
                                            {
                                                bullet.dead = true;
                                            }

                                            bullet.posX += bullet.speedX;

                                            break;
                                        }

                                        case 1:
                                            // Type 1 falls with speedY growing to at most 8. Every
                                            // fifth frame (timer reset to 4, then counted down)
                                            // its horizontal speed eases one step toward ±1.
                                            if( bullet.speedY < 8 )
                                            {
                                                bullet.speedY++;
                                            }

                                            bullet.posX += bullet.speedX;
                                            bullet.posY += bullet.speedY;

                                            if( bullet.timer > 0 )
                                            {
                                                bullet.timer--;
                                            }
                                            else
                                            {
                                                if( bullet.speedX > 1 )
                                                {
                                                    bullet.speedX -= 1;
                                                }
                                                else if( bullet.speedX < -1 )
                                                {
                                                    bullet.speedX++;
                                                }

                                                bullet.timer = 4;
                                            }

                                            scanY = ( bullet.posY + bullet.speedY + bullet.height ) >> 4;

                                            // Bounce off the floor
                                            if( scanY >= 0 && TileMap.getTile( tx, scanY ) <= TileMap.platformMax )
                                            {
                                                // On a floor the bullet is set 7 pixels above the
                                                // tile row's top and bounce is added to speedY.
                                                // bounce steps toward 0 after each hit, so bounces
                                                // weaken. For example, speedY 6 with bounce -10
                                                // becomes -4, and the next bounce adds -9.
                                                bullet.posY = ( scanY << 4 ) - 7;
                                                bullet.speedY += bullet.bounce;

                                                if( bullet.bounce < 0 )
                                                {
                                                    bullet.bounce++;
                                                }
                                            }
                                            break;

                                        case 2:
                                            bullet.posX += bullet.speedX;
                                            bullet.posY += bullet.speedY;

                                            if( scanY >= 0 && scanY < TileMap.rows &&
                                                    TileMap.getTile( tx, scanY ) <= TileMap.platformMax
                                              )
                                            {
                                                bullet.dead = true;
                                            }

                                            break;

                                        case 3:
                                        {
                                            int tile;
                                            int buffer;

                                            // Type 3 gains one unit of horizontal speed per frame
                                            // up to ±8. It leaves a puff on every even life value
                                            // and gains one unit of fall speed on every fourth
                                            // life value, up to 8.
                                            if( bullet.speedX > 0 && bullet.speedX < 8 )
                                            {
                                                bullet.speedX += 1;
                                            }
                                            else if( bullet.speedX < 0 && bullet.speedX > -8 )
                                            {
                                                bullet.speedX -= 1;
                                            }

                                            if( ( bullet.life % 2 ) == 0 )
                                            {
                                                particles.add( new Effect( bullet.posX, bullet.posY, 11 ) );
                                            }

                                            if( ( bullet.life % 4 ) == 0 )
                                            {
                                                 if( bullet.speedY < 8 )
                                                 {
                                                    bullet.speedY++;
                                                 }
                                            }

                                            tile = TileMap.getTile( tx, scanY );

                                            if( scanY >= 0 && tile <= TileMap.platformMax )
                                            {
                                                bullet.dead = true;

                                                // On impact, tiles 6 to 8 are broken upward from the
                                                // hit cell until another tile value or row 0 is
                                                // reached. Row 0 is never cleared because the loop
                                                // needs scanY > 0.
                                                while( scanY > 0 && tile > 5 && tile < 9 )
                                                {
                                                    TileMap.setTile( tx, scanY, 255 );

                                                    buffer = 2;
                                                    while( --buffer >= 0 )
                                                    {
                                                        // Add explosion effect.
                                                        particles.add(
                                                                        new Effect( bullet.posX + GameCanvas.randomInt( 16, 16 ),
                                                                                    ( scanY << 4 ) + GameCanvas.randomInt( 0, 16 ),
                                                                                    3
                                                                                  )
                                                                     );

                                                        particles.add(
                                                                        new Effect( bullet.posX + GameCanvas.randomInt( 16, 16 ),
                                                                                    ( scanY << 4 ) + GameCanvas.randomInt( 0, 16 ),
                                                                                    4
                                                                                  )
                                                                     );

                                                        particles.add(
                                                                        new Effect( bullet.posX,
                                                                                    bullet.posY,
                                                                                    12
                                                                                  )
                                                                     );
                                                    }

                                                    /**
                                                     * Destroys tiles above bullet.
                                                     */
                                                    scanY--;

                                                    if( scanY >= 0 )
                                                    {
                                                        tile = TileMap.getTile( tx, scanY );
                                                    }
                                                }
                                            }

                                            bullet.posX += bullet.speedX;
                                            bullet.posY += bullet.speedY;

                                            break;
                                        }

                                        case 4:
                                            bullet.posX += bullet.speedX;
                                            bullet.posY += bullet.speedY;

                                            if( bullet.timer > 0 )
                                            {
                                                bullet.timer--;
                                            }
                                            else
                                            {
                                                // Type 4 advances frameX by 8 every fourth frame
                                                // (timer reset to 3) and dies once frameX passes 24.
                                                // Its horizontal speed decays toward 0 on the same
                                                // steps.
                                                bullet.frameX += 8;

                                                if( bullet.frameX > 24 )
                                                {
                                                    bullet.dead = true;
                                                }

                                                bullet.timer = 3;

                                                if( bullet.speedX > 0 )
                                                {
                                                    bullet.speedX--;
                                                }
                                                else
                                                if( bullet.speedX < 0 )
                                                {
                                                    bullet.speedX++;
                                                }
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                }
                                else
                                {
                                    bullet.dead = true;
                                }
                            }
                            else
                            {
                                bullet.dead = true;
                            }
                        }

                        /**
                         * Check if a bullet is hitting player.
                         */
                        if( player.crouching )
                        {
                            // A crouching player is hit only in an 8-pixel-high box starting 16
                            // below posY, instead of the full box from posY-12.
                            if( bullet.intersects( player.posX - 2, player.posY + 16, player.hitWidth, 8, 1 ) )
                            {
                                // The bullet is spent only when tryFire returns true.
                                if( player.tryFire( bullet.damage ) )
                                {
                                    bullet.dead = true;
                                }
                            }
                        }
                        else
                        {
                            if( bullet.intersects( player.posX - 2, player.posY - 12, player.hitWidth, player.hitHeight, 1 ) )
                            {
                                if( player.tryFire( bullet.damage ) )
                                {
                                    bullet.dead = true;
                                }
                            }
                        }

                        int actorIndex = actors.count;
                        while( --actorIndex >= 0 )
                        {
                            Actor actor = (Actor) actors.items[actorIndex];

                           if( actor != null )
                           {
                                int x1 = 0, y1 = 0, x2 = 0, y2 = 0;

                                boolean hit;

                                // Only bullets whose owner is not 1 collide with actors here, and
                                // only actors with kind below 16.
                                if( bullet.owner != 1 && actor.kind < 16 )
                                {
                                    switch( actor.kind )
                                    {
                                        case 0:
                                            // Kind 0 uses a fixed box. For example, posX 100 and
                                            // posY 50 give x 97 to 120 and y 37 to 66.
                                            x1 = actor.posX - 3;

                                            y1 = actor.posY - 13;

                                            x2 = x1 + 26 - 3;
                                            y2 = y1 + 40 - 11;

                                            break;
                                        default:
                                            x1 = actor.posX;

                                            y1 = actor.posY;

                                            x2 = actor.posX + actor.width;
                                            y2 = actor.posY + actor.height;

                                            break;
                                    }

                                    // The edges are inclusive, so boxes that merely touch count as
                                    // a hit.
                                    hit = ( ( bullet.posX <= x2 ) && ( ( bullet.posX + bullet.width ) >= x1 ) &&
                                            ( bullet.posY <= y2 ) && ( ( bullet.posY + bullet.height ) >= y1 )
                                          );
                                }
                                else
                                {
                                    hit = false;
                                }

                                if( hit )
                                {
                                    // The loop does not stop after a hit, so one bullet can reach
                                    // several overlapping actors in the same frame.
                                    if( actor.handleInput( bullet.speedX, bullet.type, particles, bullet.damage ) )
                                    {
                                        bullet.dead = true;
                                    }
                                }
                            }
                        }

                        if( bullet.dead )
                        {
                            // Types 0 to 3 leave an impact effect, 4 for owner 1 and 3 otherwise.
                            // Type 4 vanishes without one.
                            if( bullet.type < 4 )
                            {
                                if( bullet.owner == 1 )
                                {
                                    particles.add( new Effect( bullet.posX, bullet.posY, 4 ) );
                                }
                                else
                                {
                                    particles.add( new Effect( bullet.posX, bullet.posY, 3 ) );
                                }
                            }

                            // The slot is nulled but bullets.count is not changed here.
                            bullets.items[index] = null;
                        }
                        else
                        {
                            /**
                             * Render a visible projectile on screen.
                             */
                            int tx = bullet.posX - TileMap.scrollX + offsetX;
                            int scanY = bullet.posY - TileMap.scrollY + offsetY;

                            // A bullet is drawn only when its top-left corner is on screen or at
                            // most 24 pixels off the left or top edge.
                            if( scanY >= -24 && scanY < height && tx > -24 && tx < width )
                            {
                                // The clip limits drawing to the bullet's box, so only the frame
                                // of images[5] chosen by frameX and frameY shows.
                                graphics.setClip( tx, scanY, bullet.width, bullet.height );

                                graphics.drawImage( images[5],
                                                    tx - bullet.frameX,
                                                    scanY - bullet.frameY,
                                                    Graphics.TOP | Graphics.LEFT );
                            }
                        }
                    }
                }

                // The && binds tighter than ||, so a player in the tank is drawn every frame, even
                // while blinking or hidden. In any other mode the sprite is hidden when blinkTimer
                // % 4 is 2 or 3, which shows it on two frames of every four while blinking.
                if( ( player.blinkTimer % 4 ) < 2 && player.visible || player.inTank )
                {
                    int xAd, yAd;

                    if( player.inTank )
                    {
                        // The tank sprite is 24 by 36, drawn 4 left of and 20 above posX and posY.
                        // Only frameX selects the cell.
                        xAd = player.posX - TileMap.scrollX - 4 + offsetX;
                        yAd = player.posY - TileMap.scrollY - 20 + offsetY;

                        graphics.setClip( xAd, yAd, 24, 36 );

                        graphics.drawImage(
                                            images[3],
                                            xAd - player.frameX,
                                            yAd,
                                            Graphics.TOP | Graphics.LEFT
                                          );
                    }
                    else if( player.inJet )
                    {
                        xAd = player.posX - TileMap.scrollX - 4 + offsetX;
                        yAd = player.posY - TileMap.scrollY - 12 + offsetY;

                        graphics.setClip( xAd, yAd, 24, 30 );

                        graphics.drawImage(
                                            images[9],
                                            xAd - player.frameX,
                                            yAd - player.frameY,
                                            Graphics.TOP | Graphics.LEFT
                                          );
                   }
                   else
                   {
                       // frameY is 28 when facing left, which selects the mirrored row of
                       // images[0].
                       xAd = player.posX - TileMap.scrollX - 2 + offsetX;
                       yAd = player.posY - TileMap.scrollY - 12 + offsetY;

                       graphics.setClip( xAd, yAd, 21, 28 );

                       // Draw player sprite.
                       graphics.drawImage(
                                          images[0],
                                          xAd - player.frameX,
                                          yAd - player.frameY,
                                          Graphics.TOP | Graphics.LEFT
                                         );

                       // A muzzle flash shows only for weapon 0, on the frames after a shot while
                       // fireDelay counts down.
                       if( player.fireDelay > 0 )
                       {
                           switch( player.weapon )
                           {
                              case 0:
                                  if( player.blocked )
                                  {
                                      // When blocked, the flash is drawn 14 pixels higher.
                                      yAd += 4;
                                  }
                                  else
                                  {
                                      yAd += 18;
                                  }

                                  graphics.setClip( xAd, yAd, 20, 8 );
                                  if( player.facing > 0 )
                                  {
                                      // Draw gun effect
                                      graphics.drawImage(
                                                         images[5],
                                                         xAd,
                                                         yAd - 18,
                                                         Graphics.TOP | Graphics.LEFT
                                                        );
                                  }
                                  else
                                  {
                                      // Draw gun effect
                                      graphics.drawImage(
                                                         images[5],
                                                         xAd - 20,
                                                         yAd - 18,
                                                         Graphics.TOP | Graphics.LEFT
                                                        );
                                  }
                                  break;
                              default:
                                  break;
                           }
                       }
                    }
                }

                updateActors();

                // The label shows while messageTimer counts down, two font heights above the
                // bottom.
                if( messageTimer > 0 )
                {
                    messageTimer--;

                    graphics.setClip( 0, 0, width, height );
                    graphics.setColor( 255, 255, 255 );

                    // Show custom event messages.
                    graphics.drawString( label.toString(), 16,
                                        height - ( font.getHeight() << 1 ), Graphics.TOP | Graphics.LEFT );
                }

                int tx, k, scanX, scanY;

                tx = 2;
                if( player.inTank || player.inJet )
                {
                    /**
                     * Draws the health bar in the interface's corner.
                     */
                    graphics.setColor( 255, 255, 255 );

                    graphics.setClip( 2, 2, 24, 6 );
                    // The bar is energy/2 pixels wide and clipped to 24, so it is full at 48. For
                    // example, energy 30 draws 15 pixels.
                    graphics.fillRect( 2, 2, player.energy >> 1, 6 );
                }
                else
                {
                    /**
                     * Draws one icon per life at interface's corner.
                     */
                    k = player.lives;
                    // One 7 by 6 icon is drawn per life, 8 pixels apart from x 2. Zero or negative
                    // lives draw none.
                    while( --k >= 0 )
                    {
                       graphics.setClip( tx, 2, 7, 6 );
                       graphics.drawImage(
                                          images[1],
                                          tx - 31,
                                          -6,
                                          Graphics.TOP | Graphics.LEFT
                                         );
                       tx += 8;
                    }
                }

                // Screens up to 128 pixels wide right-align the score block, and wider ones centre
                // it. For example, a width of 240 gives 101.
                if( width < 129 )
                {
                    tx = width - 39;
                }
                else
                {
                    tx = ( width >> 1 ) - 19;
                }

                graphics.setClip( tx, 2, 37, 8 );
                graphics.drawImage(
                                   images[1],
                                   tx,
                                   2,
                                   Graphics.TOP | Graphics.LEFT
                                  );

                /**
                 * Display score.
                 */
                if( width < 129 )
                {
                    scanX = width - 10;
                }
                else
                {
                    scanX = ( width >> 1 ) + 20;
                }

                k = 7;
                // This draws scoreDigits[6] at the right edge down to scoreDigits[1], 8 pixels
                // apart. Each glyph in digits is 8 pixels wide, so a value of 7 shifts the sheet
                // by 56.
                while( --k >= 1 )
                {
                    graphics.setClip( scanX, 11, 8, 8 );

                    graphics.drawImage( digits,
                                        scanX - ( player.scoreDigits[k] << 3 ),
                                        -35,
                                        Graphics.TOP | Graphics.LEFT
                                       );
                    scanX -= 8;
                }

                if( !player.inTank && !player.inJet )
                {
                    /**
                     * Shows count of ammo and currently selected weapon.
                     */
                    scanX = width - 24;
                    // On narrow screens the weapon block moves to 30 pixels above the bottom.
                    if( width < 129 )
                    {
                        scanY = height - 30;
                    }
                    else
                    {
                        scanY = 2;
                    }

                    switch( player.weapon )
                    {
                        case 0:
                            graphics.setClip( scanX, scanY, 24, 10 );
                            graphics.drawImage( images[1],
                                                scanX,
                                                scanY - 8,
                                                Graphics.TOP | Graphics.LEFT
                                              );
                            break;
                        case 1:
                            graphics.setClip( scanX, scanY, 9, 10 );

                            graphics.drawImage( images[5],
                                                scanX - 31,
                                                scanY - 8,
                                                Graphics.TOP | Graphics.LEFT
                                              );
                        default:
                            break;
                    }

                    // The counts are laid right to left, so they read clips, glyph, maxClips from
                    // left to right.
                    scanX -= 10;

                    graphics.setClip( scanX, scanY, 8, 8 );

                    /**
                     * Draws the maximum number of clips
                     * for the selected weapon.
                     */
                    graphics.drawImage( digits,
                                        scanX - ( player.maxClips[player.weapon] << 3 ),
                                        scanY - 46,
                                        Graphics.TOP | Graphics.LEFT
                                      );

                    scanX -= 8;

                    graphics.setClip( scanX, scanY, 8, 8 );
                    /**
                     * Draws the glyph between the two counts.
                     */
                    graphics.drawImage( digits,
                                        scanX - 80,
                                        scanY - 46,
                                        Graphics.TOP | Graphics.LEFT
                                      );

                    scanX -= 8;

                    graphics.setClip( scanX, scanY, 8, 8 );

                    /**
                     * Draws the number of clips left
                     * for the selected weapon.
                     */
                    graphics.drawImage( digits,
                                        scanX - ( player.clips[player.weapon] << 3 ),
                                        scanY - 46,
                                        Graphics.TOP | Graphics.LEFT
                                      );

                    scanX = width - 8;
                    scanY += 14;

                    // One 7-pixel icon is drawn per round, right to left from width-8, 14 pixels
                    // below the counts.
                    k = player.ammo[player.weapon];
                    /**
                     * Draw a row of icons representing
                     * remaining ammo.
                     */
                    while( --k >= 0 )
                    {
                       graphics.setClip( scanX, scanY, 7, 10 );

                       graphics.drawImage( images[1],
                                           scanX - 24,
                                           scanY - 8,
                                           Graphics.TOP | Graphics.LEFT
                                         );

                       scanX -= 7;
                    }
                }
            }

            if( player.finished )
            {
                int otherX, otherY;
                otherX = ( width >> 1 ) - 35;
                // The banner slides as stunTimer falls: 32 puts it at y 16 and 0 puts it at 48.
                otherY = 16 + ( 32 - player.stunTimer );
                graphics.setClip( otherX, otherY, 71, 26 );

                graphics.drawImage( images[11],
                                    otherX,
                                    otherY,
                                    Graphics.TOP | Graphics.LEFT
                                  );
                // checkHighScore runs on every drawn frame where stunTimer equals 9.
                if( player.stunTimer == 9 )
                {
                    checkHighScore();
                }
            }
            if( boardMode )
            {
                if( redraw )
                {
                    Hud.draw(
                                graphics,
                                hudState
                               );

                    // Once the HUD finishes, the message and indicator are drawn once. redraw is
                    // then cleared, so the board stays still until action is pressed.
                    if( Hud.complete )
                    {
                        graphics.setClip( 0, 0, width, height );

                        Platform.drawMessage(
                                                messages[0],
                                                graphics,
                                                images[7],
                                                digits
                                            );

                        drawIndicator();

                        redraw = false;
                    }
                 }

                if( Hud.complete )
                {
                    if( actionPressed )
                    {
                        actionLatched = true;

                        redraw = true;

                        // Remaining pages come first. Otherwise a paused board loads the next
                        // level's message, and an unpaused one returns to play.
                        if( Platform.isFinished() )
                        {
                            Platform.nextPage();
                        }
                        else if( paused )
                        {
                            level++;

                            loadMessage( level );
                        }
                        else
                        {
                            Platform.currentPage = -1;
                            boardMode = false;

                            // Levels 13 and 28 end the run when their board closes.
                            if( level == 13 || level == 28 )
                            {
                                gameOver = true;
                            }
                        }
                    }
                }
            }
            else
            {
                int tx, scanY;
                tx = width - 10;
                scanY = height - 7;
                graphics.setClip( tx, scanY, 8, 4 );

                graphics.drawImage( digits,
                                         tx - 72,
                                         scanY - 21,
                                         Graphics.TOP | Graphics.LEFT
                                         );
            }

            /**
             * Return to the menu.
             */
            if( gameOver )
            {
                // gameOver is not cleared here, so these run on every frame it stays set.
                countdown = 92;

                setState( 0 );

                waitTimer = 60;
            }
        }
        catch( Exception e )
        {
            // An exception ends the frame's drawing at that point, and the rest of the frame is
            // not drawn.
            System.out.println( e );
        }
    }

}
