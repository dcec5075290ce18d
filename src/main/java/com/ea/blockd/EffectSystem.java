/*
 * Runs one of several timed visual effects, either a set of rising and bursting sparks (type 1) or
 * a pool of sprite particles (types 2 to 9), and draws it through a MIDP Graphics. The constructor
 * fixes the effect type and pool size. setBounds and setSprites configure the area and the sprite,
 * spawn fills the pool, and start arms the effect. After that, each paint call both advances the
 * simulation and draws it. The effect deactivates itself once every particle is gone, and isActive
 * and isFinished report its progress to callers.
 */
package com.ea.blockd;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Not thread-safe: spawn, start and paint all read and write the same arrays and counters without
 * locking, so they are expected to be called from one thread.
 */
final class EffectSystem
{

    /**
     * Set by start. Cleared by paint once no particle is left, after which paint draws nothing.
     */
    private boolean active;
    /**
     * Types 3, 4, 5 and 8 set this in start. Types 2 and 7 set it when no particle is still
     * delayed, and types 6 and 9 set it when none is alive. Type 1 never sets it.
     */
    private boolean finished;
    /**
     * 1 selects the spark simulation and 2 to 9 select particle behaviours. A 0 passed to the
     * constructor is replaced by 7, 8 or 9, so it never stays 0.
     */
    private int type;
    /**
     * Time in milliseconds up to which 50 ms particle steps have already been applied. Leftover
     * time below one step carries over to the next paint.
     */
    private long lastTime;
    /**
     * Removed particles become null instead of being compacted. Slot order is therefore kept, and
     * particleCount only ever grows.
     */
    private Particle particles[];
    /**
     * Number of slots used so far, including slots later set to null. It never exceeds
     * maxParticles.
     */
    private int particleCount;
    private short maxParticles;
    /**
     * The four bounds are in fixed point with 1024 units per pixel and are compared against
     * particle x and y.
     */
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private AnimatedSprite sprite;
    /**
     * The clip rectangle is in pixels and also serves as the origin for spark coordinates.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Picked at random in start for type 8. It decides whether undelayed particles shift 17 pixels
     * right or left per step.
     */
    private boolean moveRight;
    /**
     * The spark arrays hold burstCount groups of sparksPerBurst entries, and spark s of burst b
     * sits at index b * sparksPerBurst + s.
     */
    private int burstCount;
    private int sparksPerBurst;
    /**
     * Spark positions and velocities are in eighths of a pixel, relative to the clip origin.
     */
    private int sparkX[];
    private int sparkY[];
    private int sparkVx[];
    private int sparkVy[];
    /**
     * Frames left in each burst's cycle. When it reaches 0 the burst relaunches from the bottom
     * with 128 frames.
     */
    private int burstTimer[];
    /**
     * False while a burst is still rising as a single point. It becomes true once the burst has
     * scattered its sparks.
     */
    private boolean burstExploded[];
    /**
     * Either 1 or -1. It is added to both coordinates of each type 6 particle and flipped between
     * particles, so neighbours shake in opposite diagonal directions.
     */
    private int jitter;
    /**
     * Ranges from 0 to 5 and is raised by at most one per step. It sets how many columns the type
     * 6 cascade advances in one step.
     */
    private int chainLevel;

    /**
     * For type 0, an untimed pool of 5 or fewer becomes type 7, 6 to 10 becomes type 8, and more
     * than 10 becomes type 9. In timed mode, 3 or fewer becomes type 7 and anything larger becomes
     * type 8. For example, an untimed pool of 12 gives type 9, while a timed one gives type 8.
     * timedMode has no effect for other types. The pool is always allocated here, even for type 1,
     * which uses only the spark arrays.
     */
    public EffectSystem(short maxCount, int typeIn, boolean timedMode)
    {
        type = typeIn;
        maxParticles = maxCount;
        // type 0 picks a star effect from the particle count
        if(type == 0)
            if(timedMode)
            {
                if(maxParticles <= 3)
                    type = 7;
                else
                    type = 8;
            } else
            if(maxParticles <= 5)
                type = 7;
            else
            if(maxParticles <= 10)
                type = 8;
            else
                type = 9;
        // spawn fills this array up to its length, so maxCount is a hard cap on particles.
        particles = new Particle[maxParticles];
        particleCount = 0;
    }

    /**
     * The same sprite draws every particle, and each particle only selects a sequence and frame on
     * it before painting.
     */
    public final void setSprites(AnimatedSprite animatedSprite)
    {
        sprite = animatedSprite;
    }

    /**
     * left and width are not read. The horizontal range is always 174 pixels wide, starting at 0.
     * Particles are removed once x reaches 17 pixels left of the area or its right edge.
     */
    public final void setBounds(int left, int top, int width, int height)
    {
        // particle positions are fixed-point with 10 fractional bits
        minX = -17408;
        maxX = 174 * 1024;
        // Example: top 20 and height 100 give minY 20480 and maxY 122880, which correspond to
        // pixel rows 20 and 120.
        minY = top * 1024;
        maxY = (top + height) * 1024;
        clipX = 0;
        clipY = top;
        clipWidth = 174;
        clipHeight = height;
        // These are static fields of AnimatedSprite, so the clip is shared with every sprite, not
        // just the one owned by this effect.
        AnimatedSprite.clipX = clipX;
        AnimatedSprite.clipY = clipY;
        AnimatedSprite.clipWidth = clipWidth;
        AnimatedSprite.clipHeight = clipHeight;
    }

    /**
     * Calls beyond maxParticles are dropped without notice. Types that have no case here,
     * including type 1, add nothing. Every particle records kind, and type 6 keeps the pool sorted
     * so that its cascade can walk columns from right to left.
     */
    public final void spawn(int kind, int x, int y)
    {
        // Besides bounding the pool, this check guarantees that slot particleCount exists for the
        // shift in the type 6 insertion below.
        if(particleCount < maxParticles)
            switch(type)
            {
            default:
                break;

            case 2:
                // A random argument below 0x440 plus 0x440 gives a value from 1088 to 2175.
                particles[particleCount++] = new Particle(this, x, y, randomBelow(0x40), 8, kind, randomBelow(0x440) + 0x440, 2);
                break;

            case 3:
                particles[particleCount++] = new Particle(this, x, y, randomBelow(0x40), 0, kind, 0x2200, 3);
                break;

            case 4:
                // Each random term gives a small integer range: 6 to 25 for the first and 0 to 2
                // for the last.
                particles[particleCount++] = new Particle(this, x, y, randomBelow(0x14) + 6, 0, kind, 0x4400, randomBelow(3));
                break;

            case 5:
                particles[particleCount++] = new Particle(this, x, y, randomBelow(0x10) + 8, 0, kind, 0x4400, 0);
                break;

            case 6:
                // keep the particles sorted by x
                for(int k = 0; k < particleCount; k++)
                {
                    // The stored x is in fixed point, so the new pixel x is shifted left 10 bits
                    // before comparing. Equal x values do not stop the scan, so ties go after
                    // existing particles with the same x.
                    if((x << 10) >= particles[k].x)
                        continue;
                    // Moves slots k to particleCount - 1 up by one to open slot k, working from
                    // the top down so that no slot is overwritten before it is copied.
                    for(int n = particleCount; n > k; n--)
                        particles[n] = particles[n - 1];

                    // The insertion path returns here because it has already bumped particleCount,
                    // which keeps the append below from running as well.
                    particles[k] = new Particle(this, x, y, -1, 1, kind, 0, 1);
                    particleCount++;
                    return;
                }

                // Reached when the new x is not below any stored x, so the particle goes at the
                // end.
                particles[particleCount++] = new Particle(this, x, y, -1, 1, kind, 0, 1);
                break;

            case 7:
                // The array index is evaluated, and particleCount incremented, before the
                // arguments. The count-based argument therefore uses the new count: the first
                // particle gets 3, the second 6, and so on.
                particles[particleCount++] = new Particle(this, x, y, randomBelow(0x10) + 8, (particleCount * 3), kind, 0x4400, randomBelow(6));
                break;

            case 8:
                // Random arguments: 8 to 23, then 0 to 9, then 0 to 5.
                particles[particleCount++] = new Particle(this, x, y, randomBelow(0x10) + 8, randomBelow(0xa), kind, 0x2200, randomBelow(6));
                break;

            case 9:
                // Type 9 particles are created with fixed arguments apart from position and kind.
                particles[particleCount++] = new Particle(this, x, y, -1, 10, kind, 0, 3);
                break;
            }
    }

    /**
     * Must be called before paint will draw anything, because paint returns at once while the
     * effect is inactive. Types 2 and 7 are not marked finished here. Types 6 and 9 also leave
     * finished to paint.
     */
    public final void start()
    {
        switch(type)
        {
        default:
            break;

        case 1:
            // 8 bursts of 21 sparks need 168 entries in each spark array.
            burstCount = 8;
            sparksPerBurst = 21;
            sparkX = new int[burstCount * sparksPerBurst];
            sparkY = new int[burstCount * sparksPerBurst];
            sparkVx = new int[burstCount * sparksPerBurst];
            sparkVy = new int[burstCount * sparksPerBurst];
            burstTimer = new int[burstCount];
            burstExploded = new boolean[burstCount];
            // Sparks start far off-screen, at -2500 pixels, so nothing visible is drawn before a
            // burst first launches.
            for(int i = 0; i < burstCount * sparksPerBurst; i++)
            {
                sparkX[i] = -20000;
                sparkY[i] = -20000;
                sparkVx[i] = 0;
                sparkVy[i] = 0;
            }

            // Starting as exploded keeps paint from scattering sparks whose velocities are still
            // all 0 before their first launch.
            for(int j = 0; j < burstCount; j++)
            {
                // Staggered timers of 1, 17, 33 up to 113 mean burst 0 launches on the first frame
                // and each later burst 16 frames after the one before.
                burstTimer[j] = 1 + (j << 4);
                burstExploded[j] = true;
            }

            break;

        case 3:
        case 4:
        case 5:
            // These types report finished from the start, so isFinished does not wait for their
            // particles to disappear.
            finished = true;
            break;

        case 6:
            chainLevel = 0;
            jitter = 1;
            break;

        case 8:
            // Both branches set finished. Only moveRight differs, chosen with even odds.
            if(randomBelow(2) == 0)
            {
                moveRight = true;
                finished = true;
            } else
            {
                moveRight = false;
                finished = true;
            }
            break;
        }
        // Resets the step clock so that time spent before start does not turn into simulation
        // steps.
        lastTime = System.currentTimeMillis();
        active = true;
    }

    /**
     * Returns immediately while inactive. Otherwise it does one frame's worth of work: the spark
     * simulation moves once per call, while particle types move in 50 ms steps based on the clock,
     * and are then drawn only if some particle survives.
     */
    public final void paint(Graphics g)
    {
        if(!active)
            return;
        switch(type)
        {
        default:
            break;

        case 1:
            // Sparks are drawn relative to the clip origin, and the clip keeps them inside the
            // effect area.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            for(int burst = 0; burst < burstCount; burst++)
            {
                // a rising burst explodes once it starts to fall
                if(!burstExploded[burst] && sparkVy[burst * sparksPerBurst] > 0)
                {
                    // Before exploding, every spark in a burst shares one position and velocity,
                    // so the first spark stands for the whole burst.
                    burstExploded[burst] = true;
                    for(int spark = 0; spark < sparksPerBurst; spark++)
                    {
                        int index = burst * sparksPerBurst + spark;
                        // Scatter velocities: vy ranges from -15 to 12 and vx from -16 to 14.
                        // Adding 1 to values 0 and up turns vx into -16 to -1 or 1 to 15, so no
                        // spark drifts straight up or down.
                        sparkVy[index] = randomBelow(28) - 15;
                        sparkVx[index] = randomBelow(31) - 16;
                        if(sparkVx[index] >= 0)
                            sparkVx[index]++;
                    }

                }
                for(int spark = 0; spark < sparksPerBurst; spark++)
                {
                    int index = burst * sparksPerBurst + spark;
                    if(burstExploded[burst])
                        switch(burst & 3)
                        {
                        case 0:
                            // Each of four palettes fades with the timer. Colours are only set
                            // while the timer is between 1 and 128, so timer + 127 never goes past
                            // 255, which Graphics.setColor requires of each component.
                            g.setColor(255, burstTimer[burst] + 32, burstTimer[burst] + 127);
                            break;

                        case 1:
                            g.setColor(burstTimer[burst] + 32, 255, burstTimer[burst] + 127);
                            break;

                        case 2:
                            g.setColor(255, 255, burstTimer[burst] + 32);
                            break;

                        default:
                            g.setColor(burstTimer[burst] + 32, burstTimer[burst] + 127, 255);
                            break;
                        }
                    else
                        g.setColor(-1);
                    // Spark size steps down with the timer: 3 pixels at 50 and above, 2 pixels
                    // from 30 to 49, and 1 pixel below 30.
                    if(burstTimer[burst] < 30)
                        g.fillRect((sparkX[index] >> 3) + clipX, (sparkY[index] >> 3) + clipY, 1, 1);
                    else
                    if(burstTimer[burst] < 50)
                        g.fillRect((sparkX[index] >> 3) + clipX, (sparkY[index] >> 3) + clipY, 2, 2);
                    else
                        g.fillRect((sparkX[index] >> 3) + clipX, (sparkY[index] >> 3) + clipY, 3, 3);
                    // Horizontal motion wraps: a spark leaving one side of the clip width
                    // re-enters from the other.
                    sparkX[index] += sparkVx[index];
                    if(sparkX[index] < 0)
                        sparkX[index] += (clipWidth << 3);
                    if(sparkX[index] > (clipWidth << 3))
                        sparkX[index] -= (clipWidth << 3);
                    // Vertical position has no wrap. Velocity grows by 1 each frame, which acts as
                    // gravity and eventually turns a rising burst into a falling one.
                    sparkY[index] += sparkVy[index];
                    sparkVy[index]++;
                }

                // This runs once per burst per paint, so the timer counts frames rather than
                // milliseconds.
                burstTimer[burst]--;
                if(burstTimer[burst] <= 0)
                {
                    // Relaunch puts the whole burst back to a single unexploded point at the
                    // bottom edge.
                    burstTimer[burst] = 128;
                    burstExploded[burst] = false;
                    int startX = randomBelow(clipWidth) << 3;
                    int startY = clipHeight << 3;
                    // Launch vy ranges from -58 to -31. With gravity of 1 per frame, a burst
                    // launched at -40 explodes 41 frames later, after rising 820 eighths, which is
                    // about 102 pixels.
                    int launchVy = randomBelow(28) - 58;
                    // Launch vx ranges from -8 to 6 before the adjustment below, and ends as -8 to
                    // -1 or 1 to 7, so launches are never vertical.
                    int launchVx = randomBelow(15) - 8;
                    if(launchVx >= 0)
                        launchVx++;
                    for(int spark = 0; spark < sparksPerBurst; spark++)
                    {
                        int index = burst * sparksPerBurst + spark;
                        sparkX[index] = startX;
                        sparkY[index] = startY;
                        sparkVx[index] = launchVx;
                        sparkVy[index] = launchVy;
                    }

                }
            }

            break;

        case 3:
        case 4:
        case 5:
        case 2:
        case 6:
        case 7:
        case 8:
        case 9:
            // advance the simulation in 50 ms steps, at most two per frame
            long now = System.currentTimeMillis();
            // Example: 130 ms since lastTime gives 2 steps, and lastTime advances 100 ms, so 30 ms
            // carries over. After 400 ms, 8 steps are clamped to 2 and lastTime jumps to now,
            // dropping the backlog instead of catching up.
            int steps = (int)(now - lastTime);
            steps /= 50;
            lastTime += 50 * steps;
            if(steps > 2)
            {
                steps = 2;
                lastTime = now;
            }
            do
            {
                if(--steps < 0) break;
                // alive starts at the slot count and drops once for each empty slot and each
                // particle removed, leaving the number of live particles at the end of the step.
                int alive = particleCount;
                // Types 2 and 7 count particles still in their start delay here, while type 6
                // counts cascade columns advanced in this step.
                int pending = 0;
                switch(type)
                {
                default:
                    break;

                case 2:
                    // Type 2 uses friction of 272 per axis per step, stopping at 0 rather than
                    // reversing. Gravity of 1088 starts on the step where delay reaches 0. There
                    // is no top bound, so particles may rise above the area.
                    for(int n = particleCount; --n >= 0;)
                        if(particles[n] == null)
                        {
                            alive--;
                        } else
                        {
                            // pending counts particles that were still delayed at the start of
                            // this step, which is what decides when the effect becomes finished.
                            if(particles[n].delay > 0)
                            {
                                particles[n].delay--;
                                pending++;
                            }
                            particles[n].x += particles[n].vx;
                            particles[n].y += particles[n].vy;
                            if(particles[n].vx > 0)
                            {
                                if(particles[n].vx > 272)
                                    particles[n].vx -= 272;
                                else
                                    particles[n].vx = 0;
                            } else
                            if(particles[n].vx < 0)
                                if(particles[n].vx < -272)
                                    particles[n].vx += 272;
                                else
                                    particles[n].vx = 0;
                            if(particles[n].vy > 0)
                            {
                                if(particles[n].vy > 272)
                                    particles[n].vy -= 272;
                                else
                                    particles[n].vy = 0;
                            } else
                            if(particles[n].vy < 0)
                                if(particles[n].vy < -272)
                                    particles[n].vy += 272;
                                else
                                    particles[n].vy = 0;
                            // Because delay was decremented above, gravity applies from the very
                            // step on which the delay runs out.
                            if(particles[n].delay == 0)
                                particles[n].vy += 1088;
                            // Particles are removed when they leave the horizontal range or fall
                            // to the bottom bound, and only the count of live particles changes.
                            if(particles[n].x <= minX || particles[n].x >= maxX || particles[n].y >= maxY)
                            {
                                particles[n] = null;
                                alive--;
                            }
                        }

                    // Finished once no particle was delayed during this step, even if particles
                    // are still falling.
                    if(!finished && pending <= 0)
                        finished = true;
                    break;

                case 3:
                    for(int n = particleCount; --n >= 0;)
                        if(particles[n] == null)
                        {
                            alive--;
                        } else
                        {
                            // The timer counts 3, 2, 1, 0 and then restarts at 3, so it hits 0
                            // every fourth step. Frames therefore advance every four steps, and a
                            // particle on frame 4 is removed the next time it does. Movement is at
                            // constant velocity.
                            if(particles[n].timer != 0)
                                particles[n].timer--;
                            else
                                particles[n].timer = 3;
                            particles[n].x += particles[n].vx;
                            particles[n].y += particles[n].vy;
                            // Types 3 and 4 also remove particles above minY, which types 2, 5, 7
                            // and 8 do not do.
                            if(particles[n].x <= minX || particles[n].x >= maxX || particles[n].y >= maxY || particles[n].y < minY)
                            {
                                particles[n] = null;
                                alive--;
                            } else
                            if(particles[n].timer == 0)
                                if(particles[n].frame != 4)
                                {
                                    particles[n].frame++;
                                } else
                                {
                                    particles[n] = null;
                                    alive--;
                                }
                        }

                    break;

                case 4:
                    // Type 4 particles fall with gravity of 2176 per step and toggle between
                    // frames 0 and 1 whenever the timer hits 0. They leave only by crossing a
                    // bound.
                    for(int n = particleCount; --n >= 0;)
                        if(particles[n] == null)
                        {
                            alive--;
                        } else
                        {
                            // The timer restarts at a random 0 to 2. A restart at 0 toggles the
                            // frame again on the very same step.
                            if(particles[n].timer != 0)
                                particles[n].timer--;
                            else
                                particles[n].timer = randomBelow(3);
                            particles[n].x += particles[n].vx;
                            particles[n].y += particles[n].vy;
                            particles[n].vy += 2176;
                            if(particles[n].x <= minX || particles[n].x >= maxX || particles[n].y >= maxY || particles[n].y < minY)
                            {
                                particles[n] = null;
                                alive--;
                            } else
                            if(particles[n].timer == 0)
                                if(particles[n].frame != 0)
                                    particles[n].frame = 0;
                                else
                                    particles[n].frame = 1;
                        }

                    break;

                case 5:
                    // Type 5 uses friction of 68 per axis per step, followed by gravity, so a
                    // falling particle gains 2176 - 68 = 2108 per step.
                    for(int n = particleCount; --n >= 0;)
                        if(particles[n] == null)
                        {
                            alive--;
                        } else
                        {
                            particles[n].x += particles[n].vx;
                            particles[n].y += particles[n].vy;
                            if(particles[n].vx > 0)
                            {
                                if(particles[n].vx > 68)
                                    particles[n].vx -= 68;
                                else
                                    particles[n].vx = 0;
                            } else
                            if(particles[n].vx < 0)
                                if(particles[n].vx < -68)
                                    particles[n].vx += 68;
                                else
                                    particles[n].vx = 0;
                            if(particles[n].vy > 0)
                            {
                                if(particles[n].vy > 68)
                                    particles[n].vy -= 68;
                                else
                                    particles[n].vy = 0;
                            } else
                            if(particles[n].vy < 0)
                                if(particles[n].vy < -68)
                                    particles[n].vy += 68;
                                else
                                    particles[n].vy = 0;
                            particles[n].vy += 2176;
                            if(particles[n].x <= minX || particles[n].x >= maxX || particles[n].y >= maxY)
                            {
                                particles[n] = null;
                                alive--;
                            }
                        }

                    break;

                case 6:
                {
                    // lastX is the x of the column most recently advanced in this step. Its
                    // initial 0 means a particle whose x is 0 takes the same-column branch at
                    // level 1 + chainLevel.
                    int lastX = 0;
                    // Walking from the highest slot down visits columns from right to left,
                    // because spawn keeps the pool sorted by x. Each newly taken column lowers
                    // level by one, so columns further left get lower frames.
                    int level = 1 + chainLevel;
                    for(int n = particleCount; --n >= 0;)
                        if(particles[n] == null)
                        {
                            alive--;
                        } else
                        {
                            // The timer alternates between 1 and 0, so each particle acts every
                            // other step once its delay has run out.
                            if(particles[n].timer != 0)
                                particles[n].timer--;
                            else
                                particles[n].timer = 1;
                            // Only particles past their delay and at timer 0 take part in the
                            // cascade. The branches below then handle them as follows. A particle
                            // in the column just advanced is raised to the current level, or
                            // removed if it already holds that level. Otherwise a new column is
                            // taken only while fewer than chainLevel columns have been taken in
                            // this step.
                            if(particles[n].delay > 0)
                            {
                                particles[n].delay--;
                            } else
                            if(particles[n].timer == 0)
                                if(particles[n].x == lastX)
                                {
                                    if(particles[n].frame == level)
                                    {
                                        particles[n] = null;
                                        alive--;
                                    } else
                                    {
                                        particles[n].frame = level;
                                    }
                                } else
                                if(pending < chainLevel)
                                {
                                    // A particle already holding the lowered level is removed and
                                    // level is restored, so the next column to the left reuses
                                    // that level. Example: with chainLevel 2, a fresh column gets
                                    // frame 2, the next column frame 1, and any further columns
                                    // wait.
                                    level--;
                                    if(particles[n].frame == level)
                                    {
                                        particles[n] = null;
                                        alive--;
                                        level++;
                                    } else
                                    {
                                        pending++;
                                        lastX = particles[n].x;
                                        particles[n].frame = level;
                                    }
                                }
                        }

                    // If particles remain, the chain grows by one level once any particle is ready
                    // to act, up to the cap of 5.
                    if(!finished && alive <= 0)
                    {
                        finished = true;
                    } else
                    {
                        int search = particleCount;
                        do
                        {
                            if(--search < 0)
                                break;
                            // The cap check sits inside the search, so at chainLevel 5 the loop
                            // scans every slot and changes nothing.
                            if(particles[search] != null && particles[search].delay == 0 && particles[search].timer == 0 && chainLevel < 5)
                            {
                                chainLevel++;
                                break;
                            }
                        } while(true);
                    }
                    break;
                }

                case 7:
                    for(int n = particleCount; --n >= 0;)
                        if(particles[n] == null)
                        {
                            alive--;
                        } else
                        {
                            // Type 7 gives each particle a random timer restart from 0 to 5. While
                            // its delay runs, the particle neither moves nor animates.
                            if(particles[n].timer != 0)
                                particles[n].timer--;
                            else
                                particles[n].timer = randomBelow(6);
                            if(particles[n].delay > 0)
                            {
                                particles[n].delay--;
                                pending++;
                            } else
                            {
                                particles[n].x += particles[n].vx;
                                particles[n].y += particles[n].vy;
                                if(particles[n].vx > 0)
                                {
                                    if(particles[n].vx > 68)
                                        particles[n].vx -= 68;
                                    else
                                        particles[n].vx = 0;
                                } else
                                if(particles[n].vx < 0)
                                    if(particles[n].vx < -68)
                                        particles[n].vx += 68;
                                    else
                                        particles[n].vx = 0;
                                if(particles[n].vy > 0)
                                {
                                    if(particles[n].vy > 68)
                                        particles[n].vy -= 68;
                                    else
                                        particles[n].vy = 0;
                                } else
                                if(particles[n].vy < 0)
                                    if(particles[n].vy < -68)
                                        particles[n].vy += 68;
                                    else
                                        particles[n].vy = 0;
                                // After its delay, a type 7 particle moves with friction of 68 and
                                // gravity of 2176 as in type 5, then runs frames up to 4 and is
                                // removed.
                                particles[n].vy += 2176;
                                if(particles[n].x <= minX || particles[n].x >= maxX || particles[n].y >= maxY)
                                {
                                    particles[n] = null;
                                    alive--;
                                } else
                                if(particles[n].timer == 0)
                                    if(particles[n].frame != 4)
                                    {
                                        particles[n].frame++;
                                    } else
                                    {
                                        particles[n] = null;
                                        alive--;
                                    }
                            }
                        }

                    // As in type 2, finished means no particle was still delayed during this step.
                    if(!finished && pending <= 0)
                        finished = true;
                    break;

                case 8:
                    for(int n = particleCount; --n >= 0;)
                        if(particles[n] == null)
                        {
                            alive--;
                        } else
                        {
                            // Type 8 particles keep their own velocity throughout. Once a
                            // particle's delay expires, it also shifts 17 pixels per step in the
                            // direction chosen in start.
                            if(particles[n].timer != 0)
                                particles[n].timer--;
                            else
                                particles[n].timer = randomBelow(6);
                            particles[n].x += particles[n].vx;
                            particles[n].y += particles[n].vy;
                            // The delay check comes after the position update, so even delayed
                            // particles move by their own velocity.
                            if(particles[n].delay > 0)
                                particles[n].delay--;
                            else
                            if(moveRight)
                                particles[n].x += 17408;
                            else
                                particles[n].x -= 17408;
                            if(particles[n].x <= minX || particles[n].x >= maxX || particles[n].y >= maxY)
                            {
                                particles[n] = null;
                                alive--;
                            } else
                            if(particles[n].timer == 0)
                                if(particles[n].frame != 4)
                                {
                                    particles[n].frame++;
                                } else
                                {
                                    particles[n] = null;
                                    alive--;
                                }
                        }

                    break;

                case 9:
                    for(int n = particleCount; --n >= 0;)
                        if(particles[n] == null)
                        {
                            alive--;
                        } else
                        {
                            // While a type 9 particle is delayed, its timer cycles every four
                            // steps. At frame 0 a timer hit sets frame 1, and the next hit jumps
                            // to a random frame from 0 to 3 and cuts the delay short.
                            if(particles[n].delay > 0)
                            {
                                if(particles[n].timer != 0)
                                    particles[n].timer--;
                                else
                                    particles[n].timer = 3;
                                particles[n].delay--;
                                if(particles[n].timer == 0)
                                    if(particles[n].frame != 0)
                                    {
                                        particles[n].frame = randomBelow(4);
                                        particles[n].delay = 0;
                                    } else
                                    {
                                        particles[n].frame = 1;
                                    }
                                // Skips the frame advance below, so during the delay only this
                                // waiting animation runs.
                                continue;
                            }
                            // After the delay, frames advance whenever a random 0 to 2 timer hits
                            // 0, and the particle is removed after frame 4. Type 9 particles never
                            // move and are never removed for leaving the bounds.
                            if(particles[n].timer != 0)
                                particles[n].timer--;
                            else
                                particles[n].timer = randomBelow(3);
                            if(particles[n].timer == 0)
                                if(particles[n].frame != 4)
                                {
                                    particles[n].frame++;
                                } else
                                {
                                    particles[n] = null;
                                    alive--;
                                }
                        }

                    // Finished at the same moment the effect deactivates below.
                    if(!finished && alive <= 0)
                        finished = true;
                    break;
                }
                // Once no particle is left, the pool is released and the effect turns inactive
                // without drawing this frame. If no step ran during this call, the loop breaks
                // before this check and drawing proceeds.
                if(alive <= 0)
                {
                    // Nulling the array means later paint calls return at the active check and
                    // never index the pool.
                    particles = null;
                    active = false;
                    return;
                }
            } while(true);
            switch(type)
            {
            default:
                break;

            case 2:
            case 5:
                // Positions are turned back into pixels with an arithmetic shift of 10. Types 2
                // and 5 always show frame 1 of the particle's own sequence.
                for(int n = particleCount; --n >= 0;)
                    if(particles[n] != null)
                    {
                        sprite.setFrame(particles[n].sequence, 1);
                        sprite.paint(g, particles[n].x >> 10, particles[n].y >> 10);
                    }

                break;

            case 3:
            case 7:
                // A delayed particle shows frame 1. Frames 0 and 1 map to frames 2 and 3 of its
                // own sequence, and frames 2 to 4 map to frames 0 to 2 of sequence 6.
                for(int n = particleCount; --n >= 0;)
                    if(particles[n] != null)
                    {
                        if(particles[n].delay != 0)
                            sprite.setFrame(particles[n].sequence, 1);
                        else
                        if(particles[n].frame < 2)
                            sprite.setFrame(particles[n].sequence, particles[n].frame + 2);
                        else
                            sprite.setFrame(6, particles[n].frame - 2);
                        sprite.paint(g, particles[n].x >> 10, particles[n].y >> 10);
                    }

                break;

            case 4:
                for(int n = particleCount; --n >= 0;)
                    if(particles[n] != null)
                    {
                        // Frame 0 shows frame 2 of the particle's own sequence, and frame 1 shows
                        // frame 3 of sequence 6.
                        if(particles[n].frame == 0)
                            sprite.setFrame(particles[n].sequence, 2);
                        else
                            sprite.setFrame(6, 3);
                        sprite.paint(g, particles[n].x >> 10, particles[n].y >> 10);
                    }

                break;

            case 6:
                // Each drawn particle flips jitter once. When every slot is filled and the count
                // is even, this extra flip makes the total number of flips odd, so each particle's
                // offset alternates from one paint to the next.
                if(particleCount % 2 == 0)
                    if(jitter == 1)
                        jitter = -1;
                    else
                        jitter = 1;
                for(int n = particleCount; --n >= 0;)
                    if(particles[n] != null)
                    {
                        // Frame 0 shows frame 3 of sequence 6. Frames 1 and 2 show frames 2 and 3
                        // of the particle's own sequence. Frames 3 to 6 show frames 0 to 3 of
                        // sequence 6, and frame 6 is the highest level possible, reached when
                        // chainLevel is 5.
                        if(particles[n].frame == 0)
                            sprite.setFrame(6, 3);
                        else
                        if(particles[n].frame <= 2)
                            sprite.setFrame(particles[n].sequence, particles[n].frame - 1 + 2);
                        else
                            sprite.setFrame(6, (particles[n].frame - 1) - 2);
                        if(jitter == 1)
                            jitter = -1;
                        else
                            jitter = 1;
                        // The same offset is applied to x and y, so the shake is diagonal.
                        sprite.paint(g, (particles[n].x >> 10) + jitter, (particles[n].y >> 10) + jitter);
                    }

                break;

            case 8:
                for(int n = particleCount; --n >= 0;)
                    if(particles[n] != null)
                    {
                        // Frames 0 and 1 map to frames 2 and 3 of the particle's own sequence, and
                        // frames 2 to 4 map to frames 0 to 2 of sequence 6.
                        if(particles[n].frame < 2)
                            sprite.setFrame(particles[n].sequence, particles[n].frame + 2);
                        else
                            sprite.setFrame(6, particles[n].frame - 2);
                        sprite.paint(g, particles[n].x >> 10, particles[n].y >> 10);
                    }

                break;

            case 9:
                for(int n = particleCount; --n >= 0;)
                    if(particles[n] != null)
                    {
                        // While delayed, the particle flips between frame 2 of its own sequence at
                        // frame 0 and frame 1 otherwise. After the delay it follows the same
                        // mapping as type 8.
                        if(particles[n].delay != 0)
                        {
                            if(particles[n].frame == 0)
                                sprite.setFrame(particles[n].sequence, 2);
                            else
                                sprite.setFrame(particles[n].sequence, 1);
                        } else
                        if(particles[n].frame < 2)
                            sprite.setFrame(particles[n].sequence, particles[n].frame + 2);
                        else
                            sprite.setFrame(6, particles[n].frame - 2);
                        sprite.paint(g, particles[n].x >> 10, particles[n].y >> 10);
                    }

                break;
            }
            break;
        }
    }

    /**
     * For particle types this turns false once every particle is gone. Type 1 stays active once
     * started.
     */
    public final boolean isActive()
    {
        return active;
    }

    /**
     * Distinct from isActive: several types report finished while their particles are still
     * visible.
     */
    public final boolean isFinished()
    {
        return finished;
    }

    /**
     * Returns a value from 0 to i - 1 for positive i, and throws ArithmeticException for 0. Taking
     * the absolute value of a signed remainder makes 0 come up about half as often as each other
     * value.
     */
    private static int randomBelow(int i)
    {
        return Math.abs(random.nextInt() % i);
    }

    /**
     * Shared by every instance and seeded once when the class loads.
     */
    private static Random random = new Random();
    /**
     * Package-visible static table of 17 values rising from 0 to 1024.
     */
    static int sineTable[] = {
        0, 100, 198, 297, 392, 483, 569, 650, 724, 792, 
        851, 903, 946, 980, 1004, 1019, 1024
    };

}
