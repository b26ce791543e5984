import engine.GameCanvas;
import javax.microedition.lcdui.Image;
import level.TileMap;
import util.SpriteList;

/**
 * The screen that runs actor updates and drawing. Its fields are mostly static, so every instance
 * shares them.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    private static TileMap tileMap;
    public static Player player;
    private static Startup startup;
    private static StringBuffer[] menuLabels = new StringBuffer[7];
    private StringBuffer label;
    private static boolean paused;
    /**
     * Set to 48 whenever a kind 2 actor fires.
     */
    private static int flashCount;
    private boolean gameOver;
    private static Image[] images;
    static SpriteList particles;
    private static SpriteList actors;
    private static SpriteList bullets;
    /**
     * A screen-space shift added to every actor's draw position. It is a different field from
     * Actor.offsetX.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Also checked before vibrating when a kind 8 actor is triggered.
     */
    private static boolean musicEnabled = true;

    // Updates every actor (when not paused and asked to) and draws the visible ones; finished actors are removed.
    private void updateAndDraw(boolean update)
    {
        // The loop walks from the last slot down. A removed actor leaves a null slot and count is
        // not lowered here, so the other actors keep their indices while the loop runs.
        int index = actors.count;
        while(--index >= 0)
        {
            Actor actor;
            if((actor = (Actor) actors.items[index]) != null)
            {
                // With paused set or update false, the actor is only drawn. The dying handling
                // below still runs, so removals, messages and boss follow-ups happen even while
                // paused.
                if(!paused && update)
                {
                    TileMap tileMap2 = tileMap;
                    Player player2 = player;
                    SpriteList bulletList = bullets;
                    SpriteList particleList = particles;
                    boolean touching = false;
                    // The player's box is 21 by 28 px, with edges inclusive. Example: an actor at
                    // pixelX 100 with spriteWidth 16 overlaps horizontally for posX 79 to 116.
                    if(player2.posX <= actor.pixelX + actor.spriteWidth && player2.posX + 21 >= actor.pixelX && player2.posY <= actor.pixelY + actor.spriteHeight
                            && player2.posY + 28 >= actor.pixelY)
                        touching = true;
                    // This flag is sticky. It is set once the player comes within 96 px left, 112
                    // px right, 64 px above or 80 px below the actor's origin, and it is never
                    // cleared here. Only actors with it set are culled when far off screen.
                    if(player2.posX >= actor.pixelX - 96 && player2.posX <= actor.pixelX + 112 && player2.posY >= actor.pixelY - 64
                            && player2.posY <= actor.pixelY + 80)
                        actor.touched = true;
                    // kind picks the behaviour. Inside most kinds, frame is the sub-state rather
                    // than an animation frame.
                    switch(actor.kind)
                    {
                    case 0:
                        if(actor.timer > 0)
                            actor.timer--;
                        if(touching && actor.moving)
                            player2.tryFire(2);
                        // Kind 0 frames: 1 is combat, 3 walks to targetX, 4 is frozen, 5 is
                        // appearing, 99 is knockback, and any other value is idle or patrol.
                        switch(actor.frame)
                        {
                        case 1:
                            if(player2.posY < actor.pixelY + 48 && player2.posY > actor.pixelY - 48)
                            {
                                if(player2.posX < actor.pixelX - 40)
                                {
                                    actor.offsetX = -2;
                                    actor.facing = -1;
                                    // Facing left selects the second sheet row. animTime equal to
                                    // spriteHeight shifts the image up one cell when drawn.
                                    actor.animTime = actor.spriteHeight;
                                    // energy serves as the distance beyond which the actor drops
                                    // back to frame 2 with a 16 tick wait.
                                    if(actor.pixelX - player2.posX > actor.energy)
                                    {
                                        actor.animSpeed = 16;
                                        actor.frame = 2;
                                    }
                                } else
                                if(player2.posX > actor.pixelX + 40)
                                {
                                    actor.offsetX = 2;
                                    actor.facing = 1;
                                    actor.animTime = 0;
                                    if(player2.posX - actor.pixelX > actor.energy)
                                    {
                                        actor.animSpeed = 16;
                                        actor.frame = 2;
                                    }
                                }
                            } else
                            if(player2.jumpCount > 0 && actor.timer == 0)
                            {
                                // The player is outside the 48 px band. A jump heard while timer
                                // is 0 gives a 32 tick wait, otherwise the wait is 4 ticks. Both
                                // leave frame 1.
                                actor.animSpeed = 32;
                                actor.frame = 2;
                            } else
                            {
                                actor.animSpeed = 4;
                                actor.frame = 2;
                            }
                            actor.updatePhysics(tileMap2);
                            actor.updateSway();
                            // state is the gap between shots. While it counts down the actor does
                            // not fire.
                            if(actor.state > 0)
                            {
                                actor.state--;
                            } else
                            if(!actor.hasClearPath(player2.posX >> 4, tileMap2) && player2.noisy)
                            {
                                if(actor.timer == 0)
                                {
                                    actor.timer = 12;
                                    actor.animSpeed = 20;
                                    actor.frame = 2;
                                }
                            } else
                            {
                                // animSpeed cycles from 8 to 0, and a shot goes out on each tick
                                // it is below 3. state holds off the next shot: 8 ticks, or 4 for
                                // variant 1. Shots fire as the value reaches 2, 1 and 0, then it
                                // reloads to 8, so the actor fires bursts of three.
                                if(actor.animSpeed > 0)
                                    actor.animSpeed--;
                                else
                                    actor.animSpeed = 8;
                                if(actor.animSpeed < 3)
                                {
                                    actor.offsetX = 0;
                                    bulletList.add(new Hitbox(1, (byte) 0, actor.pixelX, actor.pixelY - 4, actor.facing, 0));
                                    if(actor.variant == 1)
                                        actor.state = 4;
                                    else
                                        actor.state = 8;
                                }
                            }
                            // In the air the fifth sheet column is shown, an x shift of 4 ×
                            // spriteWidth. Standing still on the ground returns to column 0.
                            // Walking on the ground leaves the column to updateSway.
                            if(!actor.onGround)
                                actor.swayOffset = actor.spriteWidth << 2;
                            else
                            if(actor.offsetX == 0)
                                actor.swayOffset = 0;
                            // The position moves only after updatePhysics has had its chance to
                            // change offsetX and velocityY.
                            actor.pixelX += actor.offsetX;
                            actor.pixelY += actor.velocityY;
                            break;

                        case 3:
                            // There is a 4 px dead zone around targetX. Once inside it the actor
                            // drops to frame 0.
                            if(actor.targetX > actor.pixelX + 4)
                            {
                                actor.offsetX = 2;
                                actor.facing = 1;
                                actor.animTime = 0;
                            } else
                            if(actor.targetX < actor.pixelX - 4)
                            {
                                actor.offsetX = -2;
                                actor.facing = -1;
                                actor.animTime = actor.spriteHeight;
                            } else
                            {
                                actor.frame = 0;
                            }
                            actor.updatePhysics(tileMap2);
                            actor.updateSway();
                            if(!actor.onGround)
                                actor.swayOffset = actor.spriteWidth << 2;
                            else
                            if(actor.offsetX == 0)
                                actor.swayOffset = 0;
                            if(player2.jumpCount > 0 && actor.timer == 0)
                            {
                                particleList.add(new Effect(actor.pixelX + 8, actor.pixelY - 20, 0));
                                actor.timer = 16;
                            }
                            actor.state = 3;
                            actor.pixelX += actor.offsetX;
                            actor.pixelY += actor.velocityY;
                            break;

                        case 4:
                            break;

                        case 5:
                            // While appearing, a sparkle effect is added on every 4th tick of the
                            // countdown. Afterwards frame becomes 0 and moving becomes true, which
                            // is what makes the actor drawn.
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                if(actor.animSpeed % 4 == 0)
                                    particleList.add(new Effect(actor.pixelX + GameCanvas.random(-4, actor.spriteWidth),
                                            actor.pixelY - 16 + GameCanvas.random(0, actor.spriteHeight), 7));
                                break;
                            }
                            actor.frame = 0;
                            actor.moving = true;
                            actor.inactive = false;
                            break;

                        case 99:
                            // Knockback: offsetX bleeds off by 1 per tick toward 0, and velocityY
                            // rises to at most 2. Once offsetX reaches 0 the actor fires one shot
                            // toward the player and returns to frame 1.
                            actor.swayOffset = actor.spriteWidth << 2;
                            if(actor.velocityY < 2)
                                actor.velocityY++;
                            if(actor.offsetX > 0)
                            {
                                actor.offsetX--;
                                actor.animTime = actor.spriteHeight;
                            } else
                            if(actor.offsetX < 0)
                            {
                                actor.offsetX++;
                                actor.animTime = 0;
                            } else
                            if(actor.offsetX == 0)
                            {
                                actor.frame = 1;
                                if(player2.posX < actor.pixelX)
                                    bulletList.add(new Hitbox(1, (byte) 0, actor.pixelX, actor.pixelY - 4, -1, 0));
                                else
                                    bulletList.add(new Hitbox(1, (byte) 0, actor.pixelX, actor.pixelY - 4, 1, 0));
                                actor.state = 0;
                                actor.velocityY = 0;
                                actor.state = 0;
                                particleList.add(new Effect(actor.pixelX + 8, actor.pixelY - 20, 1));
                            }
                            actor.updatePhysics(tileMap2);
                            actor.pixelX += actor.offsetX;
                            actor.pixelY += actor.velocityY;
                            break;

                        default:
                            // Idle or patrol: every 33 ticks (animSpeed 32 down to 0) the actor
                            // turns around. A frame 2 wait ends in frame 3.
                            actor.swayOffset = 0;
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                            } else
                            if(actor.frame == 2)
                            {
                                actor.frame = 3;
                            } else
                            {
                                actor.animSpeed = 32;
                                if(actor.facing > 0)
                                {
                                    actor.facing = -1;
                                    actor.animTime = actor.spriteHeight;
                                } else
                                {
                                    actor.facing = 1;
                                    actor.animTime = 0;
                                }
                            }
                            // Only frame 0 looks for the player. The player must be in the band
                            // from 36 px above to 32 px below, closer than energy on either side,
                            // with hasClearPath true; then the actor switches to frame 1. timer
                            // limits the alert effect to once per 16 ticks.
                            if(actor.frame == 0)
                            {
                                if(player2.posY < actor.pixelY + 32 && player2.posY > actor.pixelY - 36)
                                {
                                    if(player2.posX <= actor.pixelX && actor.pixelX - player2.posX < actor.energy && actor.hasClearPath(player2.posX, tileMap2))
                                    {
                                        actor.frame = 1;
                                        if(actor.timer == 0)
                                        {
                                            particleList.add(new Effect(actor.pixelX + 8, actor.pixelY - 20, 1));
                                            actor.timer = 16;
                                        }
                                    } else
                                    if(player2.posX >= actor.pixelX && player2.posX - actor.pixelX < actor.energy && actor.hasClearPath(player2.posX, tileMap2))
                                    {
                                        actor.frame = 1;
                                        if(actor.timer == 0)
                                        {
                                            particleList.add(new Effect(actor.pixelX + 8, actor.pixelY - 20, 1));
                                            actor.timer = 16;
                                        }
                                    }
                                }
                                // A jump heard while idle turns the actor toward the player and
                                // holds it for 16 ticks, again rate-limited by timer.
                                if(actor.frame == 0 && player2.jumpCount > 0 && actor.timer == 0)
                                {
                                    particleList.add(new Effect(actor.pixelX + 8, actor.pixelY - 20, 0));
                                    actor.timer = 16;
                                    actor.animSpeed = 16;
                                    if(player2.posX > actor.pixelX)
                                    {
                                        actor.facing = 1;
                                        actor.animTime = 0;
                                    } else
                                    {
                                        actor.facing = -1;
                                        actor.animTime = actor.spriteHeight;
                                    }
                                }
                            }
                            break;
                        }
                        break;

                    case 1:
                        // Kind 1 alternates 48 ticks of waiting (frame 0) with 48 ticks of firing
                        // (frame 1).
                        switch(actor.frame)
                        {
                        case 0:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.animSpeed = 48;
                            actor.frame = 1;
                            actor.state = 0;
                            break;

                        case 1:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                // In frame 1 a shot goes out every 4th tick (state set to 3, then
                                // three skipped ticks), about 12 per cycle. Each shot is jittered
                                // across its direction: vertically when offsetX is non-zero,
                                // horizontally otherwise.
                                if(actor.state > 0)
                                {
                                    actor.state--;
                                    break;
                                }
                                if(actor.offsetX != 0)
                                    bulletList.add(new Hitbox(1, (byte) 4, actor.pixelX, actor.pixelY + GameCanvas.random(-4, 8), actor.offsetX,
                                            actor.velocityY));
                                else
                                    bulletList.add(new Hitbox(1, (byte) 4, actor.pixelX + GameCanvas.random(-4, 8), actor.pixelY, actor.offsetX,
                                            actor.velocityY));
                                actor.state = 3;
                                break;
                            }
                            actor.frame = 0;
                            actor.animSpeed = 48;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 2:
                        // Kind 2 has three poses: swayOffset 0, 16 and 32. Leaving frame 0 sets
                        // 16. Leaving frame 1 adds swayStep, whose sign flips each time, so frame
                        // 0 alternates between poses 32 and 0.
                        switch(actor.frame)
                        {
                        case 0:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                            } else
                            {
                                actor.frame = 1;
                                actor.animSpeed = 48;
                                actor.swayOffset = 16;
                            }
                            // The actor shoots only while pointing at the player. Pose 0 covers a
                            // player on the left and pose 32 a player on the right, 16 to 64 px
                            // away horizontally and up to 80 px below. A Hitbox is added and
                            // flashCount set to 48 on every tick these conditions hold.
                            if(player2.posY > actor.pixelY && player2.posY - actor.pixelY < 80)
                            {
                                if(actor.swayOffset == 0 && player2.posX < actor.pixelX)
                                {
                                    if(actor.pixelX - player2.posX < 64 && actor.pixelX - player2.posX > 16)
                                    {
                                        bulletList.add(new Hitbox(0, (byte) 5, actor.pixelX, actor.pixelY, 0, 0));
                                        flashCount = 48;
                                    }
                                } else
                                if(actor.swayOffset == 32 && player2.posX > actor.pixelX && player2.posX - actor.pixelX < 64
                                        && player2.posX - actor.pixelX > 16)
                                {
                                    bulletList.add(new Hitbox(0, (byte) 5, actor.pixelX, actor.pixelY, 0, 0));
                                    flashCount = 48;
                                }
                            }
                            break;

                        case 1:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.frame = 0;
                            actor.animSpeed = 48;
                            actor.swayOffset += actor.swayStep;
                            if(actor.swayStep == 16)
                            {
                                actor.swayStep = -16;
                                break;
                            }
                            actor.swayStep = 16;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 3:
                        // Kind 3 always faces the player, with swayOffset picking the column. It
                        // fires every 25 ticks, with speed 6 toward the player and -6 vertically.
                        if(player2.posX < actor.pixelX)
                        {
                            actor.swayOffset = actor.spriteWidth;
                            actor.offsetX = -6;
                        } else
                        {
                            actor.swayOffset = 0;
                            actor.offsetX = 6;
                        }
                        if(actor.animSpeed > 0)
                        {
                            actor.animSpeed--;
                            break;
                        }
                        actor.animSpeed = 24;
                        bulletList.add(new Hitbox(1, (byte) 1, actor.pixelX + actor.offsetX, actor.pixelY - 2, actor.offsetX, -6));
                        break;

                    case 4:
                        // Kind 4 frames: 0 waits, 1 flies, 2 waits, 3 shoots.
                        switch(actor.frame)
                        {
                        case 0:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.frame = 1;
                            actor.animSpeed = 16;
                            break;

                        case 1:
                            // The actor steers toward a spot 48 to 64 px above the player,
                            // changing speed by 4 per tick. Horizontal speed stays within ±8,
                            // which is half a pixel per tick in 1/16 px units. When either axis
                            // has nothing left to do, frame becomes 2.
                            if(player2.posX < actor.pixelX - 16 && actor.offsetX > -8)
                                actor.offsetX -= 4;
                            else
                            if(player2.posX > actor.pixelX + 16 && actor.offsetX < 8)
                                actor.offsetX += 4;
                            else
                                actor.frame = 2;
                            if(actor.pixelY > player2.posY - 48 && actor.velocityY > -8)
                                actor.velocityY -= 4;
                            else
                            if(actor.pixelY < player2.posY - 64 && actor.velocityY > -8)
                                actor.velocityY += 4;
                            else
                                actor.frame = 2;
                            // bounds are kept in 1/16 pixel; probe the tile in the direction of motion
                            actor.pixelX = (actor.boundsX + actor.offsetX >> 4) + 8 >> 4;
                            if(actor.velocityY < 0)
                            {
                                actor.pixelY = actor.boundsY + actor.velocityY >> 4 >> 4;
                                if(TileMap.tileAt(actor.pixelX, actor.pixelY) < TileMap.solidTile)
                                {
                                    actor.velocityY = 0;
                                    // Tile values below TileMap.solidTile block movement. The
                                    // bounds snap to the edge of the blocking tile and that axis's
                                    // speed is cleared. Example: rising into tile row 5 gives
                                    // boundsY = (80 + 16) << 4 = 1536, which is pixel 96, just
                                    // under that row.
                                    actor.boundsY = (actor.pixelY << 4) + 16 << 4;
                                }
                            } else
                            {
                                actor.pixelY = (actor.boundsY + actor.velocityY >> 4) + 16 >> 4;
                                if(TileMap.tileAt(actor.pixelX, actor.pixelY) < TileMap.solidTile)
                                {
                                    actor.velocityY = 0;
                                    actor.boundsY = (actor.pixelY << 4) - 16 << 4;
                                }
                            }
                            actor.pixelY = (actor.boundsY + actor.velocityY >> 4) + 8 >> 4;
                            if(actor.offsetX < 0)
                            {
                                actor.pixelX = actor.boundsX + actor.offsetX >> 4 >> 4;
                                if(TileMap.tileAt(actor.pixelX, actor.pixelY) < TileMap.solidTile)
                                {
                                    actor.offsetX = 0;
                                    actor.boundsX = (actor.pixelX << 4) + 16 << 4;
                                }
                            } else
                            {
                                actor.pixelX = (actor.boundsX + actor.offsetX >> 4) + 16 >> 4;
                                if(TileMap.tileAt(actor.pixelX, actor.pixelY) < TileMap.solidTile)
                                {
                                    actor.offsetX = 0;
                                    actor.boundsX = (actor.pixelX << 4) - 16 << 4;
                                }
                            }
                            actor.boundsX += actor.offsetX;
                            actor.boundsY += actor.velocityY;
                            // During the probes above, pixelX and pixelY held tile indices. They
                            // are pixel positions again only from here on.
                            actor.pixelX = actor.boundsX >> 4;
                            actor.pixelY = actor.boundsY >> 4;
                            break;

                        case 2:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.animSpeed = 3;
                            actor.frame = 3;
                            actor.state = 0;
                            break;

                        case 3:
                            // Each volley is three shots with dx -1, 0 and 1, fired every 13
                            // ticks. Each volley uses up one animSpeed, so there are four volleys
                            // (at 3, 2, 1 and 0). The actor then returns to frame 0 with a 32 tick
                            // wait.
                            if(actor.state > 0)
                            {
                                actor.state--;
                                break;
                            }
                            actor.state = 12;
                            bulletList.add(new Hitbox(1, (byte) 2, actor.pixelX, actor.pixelY, -1, 1));
                            bulletList.add(new Hitbox(1, (byte) 2, actor.pixelX, actor.pixelY, 0, 1));
                            bulletList.add(new Hitbox(1, (byte) 2, actor.pixelX, actor.pixelY, 1, 1));
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.frame = 0;
                            actor.animSpeed = 32;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 5:
                        // Contact calls tryFire(3) in every frame of kind 5.
                        if(touching)
                            player2.tryFire(3);
                        switch(actor.frame)
                        {
                        case 0:
                            // Triggers when the player is from 48 px left to 72 px right, and from
                            // 16 to 96 px below.
                            if(player2.posX > actor.pixelX - 48 && player2.posX < actor.pixelX + 72 && player2.posY > actor.pixelY + 16
                                    && player2.posY < actor.pixelY + 96)
                            {
                                actor.frame = 1;
                                actor.animSpeed = 8;
                            }
                            break;

                        case 1:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                // The actor shakes for 8 ticks around its rest point. Here boundsX
                                // and boundsY are a pixel position, not 1/16 px as in kind 4.
                                actor.pixelX = actor.boundsX + GameCanvas.random(-4, 8);
                                actor.pixelY = actor.boundsY + GameCanvas.random(-2, 4);
                                break;
                            }
                            actor.frame = 2;
                            actor.pixelX = actor.boundsX;
                            actor.pixelY = actor.boundsY;
                            break;

                        case 2:
                            // The actor falls, gaining 1 per tick up to 14 px per tick. It breaks
                            // when the tile under (pixelX, pixelY + 9) is below groundTile.
                            if(actor.velocityY < 14)
                                actor.velocityY++;
                            actor.pixelY += actor.velocityY;
                            if(TileMap.tileAt(actor.pixelX >> 4, actor.pixelY + 9 >> 4) < TileMap.groundTile)
                            {
                                actor.dying = true;
                                particleList.add(new Effect(actor.pixelX, actor.pixelY, 2));
                            }
                            break;

                        default:
                            break;
                        }
                        break;

                    case 6:
                        switch(actor.frame)
                        {
                        case 0:
                            // There is a dead zone from 48 px left to 56 px right before the actor
                            // turns. animTime 30 is the row used when facing left.
                            if(player2.posX < actor.pixelX - 48)
                            {
                                actor.facing = -1;
                                actor.animTime = 30;
                            } else
                            if(player2.posX > actor.pixelX + 56)
                            {
                                actor.facing = 1;
                                actor.animTime = 0;
                            }
                            // The actor bobs. velocityY changes by gravity each tick, limited to
                            // ±32 (2 px per tick). gravity flips once boundsY passes targetY going
                            // up, or targetY + 512 (32 px lower) going down.
                            if(actor.gravity > 0 && actor.velocityY < 32)
                                actor.velocityY += actor.gravity;
                            else
                            if(actor.gravity < 0 && actor.velocityY > -32)
                                actor.velocityY += actor.gravity;
                            actor.boundsY += actor.velocityY;
                            if(actor.gravity < 0 && actor.boundsY < actor.targetY)
                                actor.gravity = -actor.gravity;
                            else
                            if(actor.gravity > 0 && actor.boundsY > actor.targetY + 512)
                                actor.gravity = -actor.gravity;
                            actor.updateSway();
                            actor.pixelY = actor.boundsY >> 4;
                            actor.pixelX = actor.boundsX >> 4;
                            if(actor.animSpeed % 8 < 4)
                            {
                                if(actor.facing < 0)
                                    particleList.add(new Effect(actor.pixelX + 18, actor.pixelY + 30, 4));
                                else
                                    particleList.add(new Effect(actor.pixelX, actor.pixelY + 30, 4));
                            }
                            // While the player is in the 32 px band below and horizontally near,
                            // animSpeed runs down from 25. Above 24 it only counts. From 24 down
                            // to 1 the actor fires every 3rd tick (state 2). Reaching 0 reloads
                            // 64, giving a 40 tick pause. Leaving the band resets the counter to
                            // 25.
                            if(player2.posY > actor.pixelY && player2.posY < actor.pixelY + 32 && player2.posX > actor.pixelX - 96
                                    && player2.posX < actor.pixelX + 112)
                            {
                                if(actor.animSpeed > 24)
                                {
                                    actor.animSpeed--;
                                    break;
                                }
                                actor.animSpeed--;
                                if(actor.animSpeed == 0)
                                    actor.animSpeed = 64;
                                if(actor.state > 0)
                                {
                                    actor.state--;
                                    break;
                                }
                                actor.offsetX = 0;
                                bulletList.add(new Hitbox(1, (byte) 0, actor.pixelX, actor.pixelY + 16, actor.facing, 0));
                                actor.state = 2;
                                break;
                            }
                            actor.animSpeed = 25;
                            break;

                        case 5:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                if(actor.animSpeed % 4 == 0)
                                    particleList.add(new Effect(actor.pixelX + GameCanvas.random(-4, actor.spriteWidth),
                                            actor.pixelY - 16 + GameCanvas.random(0, actor.spriteHeight), 7));
                                break;
                            }
                            actor.frame = 0;
                            actor.moving = true;
                            actor.inactive = false;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 7:
                        // Contact counts only while rolling (frame 1).
                        if(touching && actor.frame == 1)
                            player2.tryFire(1);
                        switch(actor.frame)
                        {
                        case 0:
                            // The trigger area is wide: 128 px left to 136 px right, and 16 to 136
                            // px below.
                            if(player2.posX > actor.pixelX - 128 && player2.posX < actor.pixelX + 136 && player2.posY > actor.pixelY + 16
                                    && player2.posY < actor.pixelY + 136)
                            {
                                actor.frame = 1;
                                actor.animSpeed = 8;
                                actor.moving = true;
                            }
                            break;

                        case 1:
                            // velocityY is capped at 13. On landing, velocityY becomes gravity, so
                            // a negative gravity bounces. A plain blocking tile weakens the bounce
                            // by 2 before it is used, and at gravity 0 the actor stops in frame 2.
                            // Example: gravity -6 gives bounces of -4 and -2, then the actor
                            // stops. offsetX follows the size of gravity with its direction kept.
                            if(actor.velocityY < 13)
                                actor.velocityY++;
                            if(actor.offsetX < 0)
                            {
                                if(actor.velocityY >= 0)
                                {
                                    int tileX = actor.pixelX + actor.offsetX + 6 >> 4;
                                    int tileY;
                                    // Landing on tile 15 (rolling left) or tile 16 (rolling right)
                                    // keeps the bounce at full strength. Landing is checked only
                                    // while falling (velocityY >= 0).
                                    if((tileY = actor.pixelY + actor.velocityY + 12 >> 4) >= 0 && TileMap.tileAt(tileX, tileY) == 15)
                                    {
                                        actor.pixelY = (tileY << 4) - 12;
                                        actor.velocityY = actor.gravity;
                                    } else
                                    if(tileY > 0 && TileMap.tileAt(tileX, tileY) <= TileMap.solidTile)
                                    {
                                        if(actor.gravity < 0)
                                        {
                                            actor.gravity += 2;
                                            if(actor.gravity >= 0)
                                            {
                                                actor.gravity = 0;
                                                actor.frame = 2;
                                                break;
                                            }
                                        }
                                        actor.velocityY = actor.gravity;
                                        actor.pixelY = (tileY << 4) - 12;
                                        actor.offsetX = actor.gravity;
                                    }
                                }
                            } else
                            {
                                int tileX = actor.pixelX + actor.offsetX + 6 >> 4;
                                int tileY = actor.pixelY + actor.velocityY + 12 >> 4;
                                if(actor.velocityY >= 0)
                                {
                                    if(tileY >= 0 && TileMap.tileAt(tileX, tileY) == 16)
                                    {
                                        actor.pixelY = tileY - 12 << 4;
                                        actor.velocityY = actor.gravity;
                                    } else
                                    if(tileY >= 0 && TileMap.tileAt(tileX, tileY) <= TileMap.solidTile)
                                    {
                                        if(actor.gravity < 0)
                                        {
                                            actor.gravity += 2;
                                            if(actor.gravity > 0)
                                            {
                                                actor.gravity = 0;
                                                actor.frame = 2;
                                                break;
                                            }
                                        }
                                        actor.velocityY = actor.gravity;
                                        actor.pixelY = tileY - 12 << 4;
                                        actor.offsetX = -actor.gravity;
                                    }
                                }
                            }
                            actor.pixelY += actor.velocityY;
                            actor.pixelX += actor.offsetX;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 8:
                        // The sheet row depends on the player's side: 58 when the player is to the
                        // left, 74 otherwise.
                        if(player2.posX < actor.pixelX)
                            actor.animTime = 58;
                        else
                            actor.animTime = 74;
                        switch(actor.frame)
                        {
                        case 0:
                            // Triggers from 48 px left to 72 px right, and from 40 px above to 16
                            // px below. The vibration happens only when musicEnabled is set.
                            if(player2.posX > actor.pixelX - 48 && player2.posX < actor.pixelX + 72 && player2.posY > actor.pixelY - 40
                                    && player2.posY < actor.pixelY + 16)
                            {
                                actor.frame = 1;
                                actor.animSpeed = 16;
                                particleList.add(new Effect(actor.pixelX, actor.pixelY + 8, 10));
                                particleList.add(new Effect(actor.pixelX + GameCanvas.random(0, 32), actor.pixelY - 8, 2));
                                if(musicEnabled)
                                    GameCanvas.vibrate(500);
                                for(int count = 2; --count >= 0;)
                                    particleList.add(new Effect(actor.pixelX, actor.pixelY, 12));
                            }
                            break;

                        case 1:
                            // Effect 12 is added each tick for 16 ticks. Then the actor becomes
                            // visible in frame 2, where contact calls tryFire(2).
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                particleList.add(new Effect(actor.pixelX, actor.pixelY, 12));
                                break;
                            }
                            particleList.add(new Effect(actor.pixelX + GameCanvas.random(0, 32), actor.pixelY - 8, 2));
                            actor.frame = 2;
                            actor.moving = true;
                            break;

                        case 2:
                            actor.updateSway();
                            if(touching)
                                player2.tryFire(2);
                            break;

                        default:
                            break;
                        }
                        break;

                    case 9:
                        switch(actor.frame)
                        {
                        case 0:
                            // Drops once the player is from 48 px left to 72 px right and more
                            // than 16 px below, with no lower limit.
                            if(player2.posX > actor.pixelX - 48 && player2.posX < actor.pixelX + 72 && player2.posY > actor.pixelY + 16)
                            {
                                actor.frame = 1;
                                actor.animSpeed = 8;
                                actor.moving = true;
                            }
                            break;

                        case 1:
                            if(actor.velocityY < 8)
                                actor.velocityY++;
                            actor.pixelY += actor.velocityY;
                            // boundsX and boundsY are reused as the tile of the point 8 px in,
                            // plus this tick's speed. The actor bursts on a tile below groundTile
                            // or on contact. Effect 12 is added only when it hit the ground.
                            actor.boundsX = actor.pixelX + 8 + actor.offsetX >> 4;
                            actor.boundsY = actor.pixelY + 8 + actor.velocityY >> 4;
                            if(actor.boundsY >= 0 && TileMap.tileAt(actor.boundsX, actor.boundsY) < TileMap.groundTile || touching)
                            {
                                if(touching)
                                    player2.tryFire(2);
                                for(int count = 2; --count >= 0;)
                                {
                                    particleList.add(new Effect(actor.pixelX + GameCanvas.random(0, 16), (actor.boundsY << 4) + GameCanvas.random(0, 16), 3));
                                    particleList.add(new Effect(actor.pixelX + GameCanvas.random(0, 16), (actor.boundsY << 4) + GameCanvas.random(-16, 16), 2));
                                    if(!touching)
                                        particleList.add(new Effect(actor.pixelX, actor.pixelY, 12));
                                }
                                actor.dying = true;
                            }
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.animSpeed = 2;
                            // animTime toggles between two rows every 3 ticks: starting from 0 it
                            // goes 16, 0, 16 and so on.
                            actor.animTime = 16 - actor.animTime;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 10:
                        if(touching)
                            player2.tryFire(2);
                        switch(actor.frame)
                        {
                        case 0:
                            // Starts once pixelX is within screenWidth + 48 px of the camera's
                            // left edge.
                            if(actor.pixelX < TileMap.cameraX + GameCanvas.screenWidth + 48)
                                actor.frame = 1;
                            break;

                        case 1:
                        {
                            // boundsX and boundsY are the waypoint tile. Speed is nudged by 2
                            // toward it and damped by 1 each tick, so it never exceeds 3 px per
                            // tick on either axis.
                            int tileX = actor.pixelX + actor.offsetX + 10 >> 4;
                            int tileY = actor.pixelY + actor.velocityY + 11 >> 4;
                            if(actor.boundsX > tileX && actor.offsetX < 3)
                                actor.offsetX += 2;
                            else
                            if(actor.boundsX < tileX && actor.offsetX > -3)
                                actor.offsetX -= 2;
                            if(actor.offsetX > 0)
                                actor.offsetX--;
                            else
                            if(actor.offsetX < 0)
                                actor.offsetX++;
                            if(actor.boundsY > tileY && actor.velocityY < 3)
                                actor.velocityY += 2;
                            else
                            if(actor.boundsY < tileY && actor.velocityY > -3)
                                actor.velocityY -= 2;
                            if(actor.velocityY > 0)
                                actor.velocityY--;
                            else
                            if(actor.velocityY < 0)
                                actor.velocityY++;
                            // on reaching the current waypoint, follow the track tiles (35..38) to the next one
                            boolean found = true;
                            if(tileX == actor.boundsX && tileY == actor.boundsY)
                                found = false;
                            while(!found)
                            {
                                // The search steps tileY by targetY. Leaving the map at the top or
                                // bottom reverses targetY and moves one column by targetX. Tiles
                                // 38, 36, 37 and 35 set the heading to down, up, right and left,
                                // and any of them becomes the next waypoint. Reaching column 0, or
                                // going more than 16 columns past the waypoint, ends the track
                                // with boundsX = -100. animSpeed serves only as scratch here.
                                if((tileY += actor.targetY) >= TileMap.rows || tileY < 0)
                                {
                                    actor.targetY = -actor.targetY;
                                    tileY += actor.targetY;
                                    tileX += actor.targetX;
                                }
                                if(TileMap.tileAt(tileX, tileY) > 34 && TileMap.tileAt(tileX, tileY) < 39)
                                {
                                    actor.boundsX = tileX;
                                    actor.boundsY = tileY;
                                    found = true;
                                }
                                if(tileX == 0)
                                {
                                    actor.boundsX = -100;
                                    found = true;
                                }
                                if(tileX > actor.boundsX + 16)
                                {
                                    actor.boundsX = -100;
                                    found = true;
                                }
                                actor.animSpeed = TileMap.tileAt(tileX, tileY);
                                if(actor.animSpeed == 38)
                                    actor.targetY = 1;
                                if(actor.animSpeed == 37)
                                    actor.targetX = 1;
                                if(actor.animSpeed == 36)
                                    actor.targetY = -1;
                                if(actor.animSpeed == 35)
                                    actor.targetX = -1;
                            }
                            actor.pixelX += actor.offsetX;
                            actor.pixelY += actor.velocityY;
                            break;
                        }

                        default:
                            break;
                        }
                        break;

                    case 13:
                        // When the player is visible this pickup adds 16 to shield, capped at 48.
                        // Otherwise it raises flashCount by 1, capped at 6. Either way the pickup
                        // is removed.
                        actor.updateGravity();
                        if(touching)
                        {
                            if(player2.visible)
                            {
                                player2.shield += 16;
                                if(player2.shield > 48)
                                    player2.shield = 48;
                            } else
                            {
                                player2.flashCount++;
                                if(player2.flashCount > 6)
                                    player2.flashCount = 6;
                            }
                            actor.dying = true;
                        }
                        break;

                    case 14:
                        switch(actor.frame)
                        {
                        case 0:
                            actor.updateGravity();
                            if(touching)
                            {
                                // Frame 99 floats the pickup away. velocityY starts at 4 and falls
                                // by 1 per tick to -13, and the pickup is removed after 16 ticks.
                                actor.frame = 99;
                                actor.animSpeed = 16;
                                actor.velocityY = 4;
                                // variant indexes the player's per-variant cannon arrays and must
                                // be within their range. The first pickup starts cannonTimer from
                                // cannonCooldown. Later pickups raise cannonX, up to cannonY, and
                                // set cannonReady.
                                int variant = actor.variant;
                                if(player2.cannonTimer[variant] == 0)
                                {
                                    player2.cannonTimer[variant] = player2.cannonCooldown[variant];
                                } else
                                {
                                    player2.cannonX[variant]++;
                                    if(player2.cannonX[variant] > player2.cannonY[variant])
                                        player2.cannonX[variant] = player2.cannonY[variant];
                                    player2.cannonReady[variant] = true;
                                }
                            }
                            break;

                        case 99:
                            actor.pixelY += actor.velocityY;
                            if(actor.velocityY > -13)
                                actor.velocityY--;
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.dying = true;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 15:
                        // On contact this turns into a kind 14 pickup, unless tile (targetX,
                        // targetY) is 8. Variants 0 and 1 use sheet columns 16 and 32.
                        if(touching && TileMap.tileAt(actor.targetX, actor.targetY) != 8)
                        {
                            actor.setupIdle();
                            actor.inactive = true;
                            actor.animTime = 0;
                            actor.moving = true;
                            switch(actor.variant)
                            {
                            case 0:
                                actor.swayOffset = 16;
                                break;

                            case 1:
                                actor.swayOffset = 32;
                                break;

                            default:
                                break;
                            }
                            actor.kind = 14;
                        }
                        break;

                    case 16:
                        // Contact counts only after this delay. On removal, the message shown
                        // depends on world, stage and frame.
                        if(actor.animSpeed > 0)
                        {
                            actor.animSpeed--;
                            break;
                        }
                        if(touching)
                            actor.dying = true;
                        break;

                    case 17:
                        // Contact sets gameOver when the actor is removed.
                        if(touching)
                            actor.dying = true;
                        break;

                    case 18:
                        // moving platform: carry the player standing on it
                        if(touching && player2.fallSpeed >= 0 && player2.posY < actor.pixelY)
                        {
                            // The player is placed 16 px above the platform, plus velocityY as it
                            // stood before this tick's switch. This applies only while the player
                            // is not rising (fallSpeed >= 0) and is above the platform's top. With
                            // no walk input, speedX is cleared so the player moves only by the
                            // platform's offsetX.
                            player2.posY = actor.pixelY - 16 + actor.velocityY;
                            player2.posX += actor.offsetX;
                            player2.fallSpeed = 0;
                            player2.grounded = true;
                            player2.onPlatform = true;
                            if(player2.walkDirection == 0)
                                player2.speedX = 0;
                        }
                        // Frames: 0 rests low; 1 rises until the tile at the origin is 38; 2 rests
                        // high; 3 sinks until tile 36. Frames 4 to 7 form a horizontal cycle:
                        // moving left until tile 37 and right until tile 35, with 24 tick stops
                        // between.
                        switch(actor.frame)
                        {
                        case 0:
                            // At rest, a player more than 32 px above sends the platform up, and
                            // more than 24 px below sends it down. Standing on it for 16 ticks
                            // also moves it on.
                            if(player2.posX > actor.pixelX - 32 && player2.posX < actor.pixelX + 56)
                            {
                                if(player2.posY < actor.pixelY - 32)
                                    actor.frame = 1;
                                else
                                if(player2.posY > actor.pixelY + 24)
                                    actor.frame = 3;
                            }
                            actor.velocityY = 0;
                            actor.offsetX = 0;
                            if(touching)
                            {
                                if(actor.animSpeed > 0)
                                {
                                    actor.animSpeed--;
                                    break;
                                }
                                actor.frame = 1;
                                break;
                            }
                            actor.animSpeed = 16;
                            break;

                        case 1:
                            if(TileMap.tileAt(actor.pixelX >> 4, actor.pixelY >> 4) == 38)
                            {
                                actor.frame = 2;
                                actor.animSpeed = 24;
                                actor.velocityY = 0;
                                break;
                            }
                            actor.velocityY = -2;
                            break;

                        case 2:
                            actor.velocityY = 0;
                            if(player2.posX > actor.pixelX - 32 && player2.posX < actor.pixelX + 56)
                            {
                                if(player2.posY < actor.pixelY - 32)
                                    actor.frame = 1;
                                else
                                if(player2.posY > actor.pixelY + 24)
                                    actor.frame = 3;
                            }
                            if(touching)
                            {
                                if(actor.animSpeed > 0)
                                {
                                    actor.animSpeed--;
                                    break;
                                }
                                actor.frame = 3;
                                break;
                            }
                            actor.animSpeed = 16;
                            break;

                        case 3:
                            if(TileMap.tileAt(actor.pixelX >> 4, actor.pixelY >> 4) == 36)
                            {
                                actor.velocityY = 0;
                                actor.frame = 0;
                                actor.animSpeed = 24;
                                break;
                            }
                            actor.velocityY = 2;
                            break;

                        case 4:
                            actor.offsetX = 0;
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.frame = 5;
                            break;

                        case 5:
                            if(TileMap.tileAt(actor.pixelX >> 4, actor.pixelY >> 4) == 37)
                            {
                                actor.frame = 6;
                                actor.animSpeed = 24;
                                actor.offsetX = 2;
                                break;
                            }
                            actor.offsetX = -2;
                            break;

                        case 6:
                            actor.offsetX = 0;
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.frame = 7;
                            break;

                        case 7:
                            if(TileMap.tileAt(actor.pixelX >> 4, actor.pixelY >> 4) == 35)
                            {
                                actor.offsetX = -2;
                                actor.frame = 4;
                                actor.animSpeed = 24;
                                break;
                            }
                            actor.offsetX = 2;
                            break;

                        default:
                            break;
                        }
                        actor.pixelX += actor.offsetX;
                        actor.pixelY += actor.velocityY;
                        break;

                    case 19:
                        switch(actor.frame)
                        {
                        case 0:
                            // Contact sets shielded. Mounting while touching hides the actor
                            // (moving false) and keeps it 20 px above the player, until the player
                            // dismounts while touching.
                            if(touching)
                                player2.shielded = true;
                            if(player2.mounted && touching)
                            {
                                actor.frame = 1;
                                actor.moving = false;
                            }
                            break;

                        case 1:
                            actor.moving = false;
                            actor.pixelX = player2.posX;
                            actor.pixelY = player2.posY - 20;
                            if(!player2.mounted && touching)
                            {
                                actor.moving = true;
                                actor.pixelX = player2.posX;
                                actor.pixelY = player2.posY - 20;
                                actor.frame = 0;
                            }
                            break;

                        default:
                            break;
                        }
                        break;

                    case 20:
                        actor.updateGravity();
                        switch(actor.frame)
                        {
                        case 0:
                            // Sparkles are added every 5 ticks.
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                            } else
                            {
                                actor.animSpeed = 4;
                                particleList.add(new Effect(actor.pixelX + GameCanvas.random(-16, 24), actor.pixelY + GameCanvas.random(-8, 16), 7));
                                particleList.add(new Effect(actor.pixelX + GameCanvas.random(-16, 24), actor.pixelY + GameCanvas.random(-8, 16),
                                        3 + GameCanvas.random(0, 1)));
                            }
                            // picked up from a wider area than the normal overlap test
                            if(player2.posX <= actor.pixelX + actor.spriteWidth + 24 && player2.posX + 21 >= actor.pixelX - 12
                                    && player2.posY <= actor.pixelY + actor.spriteHeight + 24 && player2.posY + 28 >= actor.pixelY - 24)
                                touching = true;
                            // The wider box extends 12 px on the left and 24 px on the other three
                            // sides.
                            if(touching)
                            {
                                actor.frame = 1;
                                actor.moving = false;
                                actor.dying = true;
                                for(int count = 4; --count >= 0;)
                                    particleList.add(new Effect(actor.pixelX + GameCanvas.random(-16, 24), actor.pixelY + GameCanvas.random(-8, 16), 7));
                            }
                            break;

                        default:
                            break;
                        }
                        break;

                    default:
                        break;
                    }
                }
                // The screen position uses the camera and the static shake offsets. It is taken
                // after this tick's movement.
                int screenX = actor.pixelX - TileMap.cameraX + offsetX;
                int screenY = actor.pixelY - TileMap.cameraY + offsetY;
                if(actor.dying)
                {
                    // Kind 16 shows a message picked by world, stage and frame. In world 3 stage
                    // 2, frame 2 stays alive unless the player is mounted.
                    if(actor.kind == 16)
                    {
                        switch(GameCanvas.getWorld())
                        {
                        case 1:
                            switch(GameCanvas.getStage())
                            {
                            case 1:
                                switch(actor.frame)
                                {
                                case 1:
                                    loadMessage(1);
                                    break;

                                case 2:
                                    loadMessage(4);
                                    break;

                                default:
                                    break;
                                }
                                break;

                            case 2:
                                switch(actor.frame)
                                {
                                case 1:
                                    loadMessage(7);
                                    break;

                                case 2:
                                    loadMessage(9);
                                    break;

                                case 3:
                                    loadMessage(10);
                                    break;

                                case 4:
                                    loadMessage(11);
                                    break;

                                default:
                                    break;
                                }
                                break;

                            default:
                                break;
                            }
                            break;

                        case 2:
                            switch(GameCanvas.getStage())
                            {
                            case 1:
                                switch(actor.frame)
                                {
                                case 1:
                                    loadMessage(14);
                                    break;

                                default:
                                    break;
                                }
                                break;

                            case 2:
                                switch(actor.frame)
                                {
                                case 1:
                                    loadMessage(28);
                                    break;

                                default:
                                    break;
                                }
                                break;

                            default:
                                break;
                            }
                            break;

                        case 3:
                            switch(GameCanvas.getStage())
                            {
                            case 2:
                                switch(actor.frame)
                                {
                                case 1:
                                    if(!player.mounted)
                                        loadMessage(26);
                                    break;

                                case 2:
                                    if(player.mounted)
                                    {
                                        loadMessage(25);
                                        break;
                                    }
                                    actor.dying = false;
                                    break;

                                default:
                                    break;
                                }
                                break;

                            default:
                                break;
                            }
                            break;

                        default:
                            break;
                        }
                    } else
                    if(actor.kind == 17)
                    {
                        gameOver = true;
                    }
                    // Checked again because the message step can clear dying.
                    if(actor.dying)
                    {
                        // bosses leave a follow-up actor at their spawn point
                        if(actor.boss)
                        {
                            // A boss leaves a new Actor at its spawn point. Kind 0 gets arguments
                            // chosen by variant, and every other boss kind gets the same set.
                            if(actor.kind == 0)
                            {
                                if(actor.variant == 1)
                                    actors.add(new Actor(actor.spawnX, actor.spawnY, 0, 55, 8));
                                else
                                    actors.add(new Actor(actor.spawnX, actor.spawnY, 0, 50, 4));
                            } else
                            {
                                actors.add(new Actor(actor.spawnX, actor.spawnY, 6, 55, 9));
                            }
                        }
                        // The slot is cleared, not compacted. The next pass skips it.
                        actors.items[index] = null;
                    }
                    // Dying actors are not drawn.
                    continue;
                }
                // kind 22: an area filled with tile image 4
                if(update && actor.kind == 22 && screenY + actor.spriteHeight > 0 && screenY < GameCanvas.screenHeight
                        && screenX + actor.spriteWidth > 0 && screenX < GameCanvas.screenWidth)
                {
                    // Drawn only when update is true and the area overlaps the screen. The 64 px
                    // grid starts at boundsX and boundsY in world space, so the pattern stays
                    // fixed to the world as the camera moves. The clip trims it to the actor's
                    // area.
                    int width = actor.spriteWidth;
                    int height = actor.spriteHeight;
                    GameCanvas.graphics.setClip(screenX, screenY, width, height);
                    int left = actor.boundsX - TileMap.cameraX + offsetX;
                    int top = actor.boundsY - TileMap.cameraY + offsetY;
                    int right = width + left;
                    int bottom = height + top;
                    for(; top < bottom; top += 64)
                    {
                        for(int x = actor.boundsX - TileMap.cameraX + offsetX; x < right; x += 64)
                            GameCanvas.graphics.drawImage(TileMap.tileImages[4], x, top, 20);
                    }
                    continue;
                }
                // For kind 0, boundsX and boundsY are added as a draw offset.
                if(actor.kind >= 0 && actor.kind <= 0)
                {
                    screenX += actor.boundsX;
                    screenY += actor.boundsY;
                }
                if(actor.moving)
                {
                    // Drawn within a 128 px margin around the screen. Outside it, kinds below 13
                    // that have been touched are set dying and removed on the next pass.
                    if(screenY >= -128 && screenY < GameCanvas.screenHeight + 128 && screenX > -128 && screenX < GameCanvas.screenWidth + 128)
                    {
                        // Clipping to one sprite cell and then drawing the whole sheet shifted by
                        // swayOffset and animTime picks the cell. swayOffset is the column's x
                        // offset and animTime the row's y offset. This is why the behaviour code
                        // sets those two fields.
                        GameCanvas.graphics.setClip(screenX, screenY, actor.spriteWidth, actor.spriteHeight);
                        GameCanvas.graphics.drawImage(images[actor.spawnType], screenX - actor.swayOffset, screenY - actor.animTime, 20);
                        if(actor.kind == 2)
                        {
                            // Kind 2 also draws a line after widening the clip to the whole
                            // screen. The line points down-left in pose 0 and down-right in pose
                            // 32; pose 16 has none.
                            GameCanvas.graphics.setColor(166, 32, 6);
                            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            if(actor.swayOffset == 0)
                                GameCanvas.graphics.drawLine(screenX + 8, screenY + 16, screenX - 24, screenY + 48);
                            else
                            if(actor.swayOffset == 32)
                                GameCanvas.graphics.drawLine(screenX + 8, screenY + 16, screenX + 40, screenY + 48);
                        }
                    } else
                    if(actor.kind < 13 && actor.touched)
                    {
                        actor.dying = true;
                    }
                }
            }
        }
    }
}
