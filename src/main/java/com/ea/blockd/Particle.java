package com.ea.blockd;

/**
 * One particle of an EffectSystem. Positions and velocities are pixels shifted left 10 bits.
 */
final class Particle {

    int x;

    int y;

    int vx;

    int vy;

    int delay;

    int timer;

    int frame;

    /**
     * Column of the pieces sprite drawn for this particle: kind - 1 for the colours 1–6, and the
     * sparkle column 6 for markers and specials.
     */
    int sequence;

    /**
     * @param angle 0–63 around the circle, 16 straight up, or -1 for a particle that stays put
     * @param speed pixels per step, shifted left 10 bits
     */
    Particle(EffectSystem effect, int x, int y, int angle, int delay, int kind, int speed, int timer) {
        this.x = x << 10;
        this.y = y << 10;
        if (angle >= 0) {
            this.vx = sine(angle + 16) * speed >> 10;
            this.vy = -sine(angle) * speed >> 10;
        }
        this.delay = delay;
        this.timer = timer;
        this.frame = 0;
        this.sequence = kind >= 1 && kind <= 6 ? kind - 1 : 6;
    }

    /**
     * Sine of angle (64 steps a turn) from the quarter wave in EffectSystem.sineTable, 1024 for 1.
     */
    private static int sine(int angle) {
        int step = angle & 15;
        switch (angle >> 4 & 3) {
        case 0:
            return EffectSystem.sineTable[step];
        case 1:
            return EffectSystem.sineTable[16 - step];
        case 2:
            return -EffectSystem.sineTable[step];
        default:
            return -EffectSystem.sineTable[16 - step];
        }
    }
}
