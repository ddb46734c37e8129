/*
 * Keeps a static pool of sprite effects and ripples as small int arrays with 8.8 fixed-point
 * positions. spawnEffect builds an effect from per-type tables and an optional velocity aimed away
 * from an origin. update advances frames, moves effects, ages ripples and removes finished
 * entries, while render draws ripples and then effects relative to a camera offset. The
 * constructor creates both lists, so it must run before the other methods. Integer helpers supply
 * random numbers, a sine lookup and eased interpolation.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectManager
{
    static Graphics graphics;
    /**
     * Each element is an int[9] laid out as described above spawnEffect; positions and velocities
     * use 8.8 fixed point, so 256 is one pixel.
     */
    static Vector effects;
    /**
     * Each element is an int[3] holding frame, x and y, with x and y in 8.8 fixed point.
     */
    static Vector ripples;
    static int offsetX;
    static int offsetY;
    static int screenHeight;
    static int screenWidth;
    /**
     * Refreshed on every update from the frame count of animation 41; a ripple is dropped once its
     * frame reaches this.
     */
    static int rippleLifetime;
    static int[] spriteIndices;
    /**
     * Per-type flag bits: 1 holds the frame, 32 loops frames backwards, 16 loops forward, 2
     * applies velocity, 4 adds 128 to dy each tick, 8 spawns two ripples each tick, 64 vibrates on
     * spawn, 256 marks for removal; e.g. 22 is 16 + 4 + 2.
     */
    static int[] effectFlags;
    static Random random = new Random();
    static int[] sineTable;

    static
    {
        EffectManager.spriteIndices = new int[] {42, 43, 44, 45, 45, 46, 47, 39,
                                                 49};
        EffectManager.effectFlags = new int[] {64, 22, 7, 15, 15, 22, 7, 64, 0};
        // Quarter sine wave scaled to 1024, sampled every 32 steps
        EffectManager.sineTable = new int[] {0, 50, 100, 150, 200, 249, 297,
                                             345, 392, 438, 483, 526, 569, 610,
                                             650, 688, 724, 759, 792, 822, 851,
                                             878, 903, 926, 946, 964, 980, 993,
                                             1004, 1013, 1019, 1023, 1024};
    }

    /**
     * All state is static, so running this again discards every live effect and ripple.
     */
    EffectManager(MainScreen screen)
    {
        EffectManager.screenHeight = MainScreen.screenHeight;
        EffectManager.screenWidth = MainScreen.screenWidth;
        EffectManager.effects = new Vector();
        EffectManager.ripples = new Vector();
    }

    static void update()
    {
        if (MainScreen.animations[41] != null)
        {
            EffectManager.rippleLifetime = MainScreen.animations[41].getFrameCount();

            // Walks backwards so removing an element does not shift entries still to be visited.
            for (int i = EffectManager.ripples.size() - 1;i >= 0;i--)
            {
                if (!tickRipple((int[])EffectManager.ripples.elementAt(i)))
                {
                    EffectManager.ripples.removeElementAt(i);
                }
            }
        }

        // Ripples added by flag-8 effects in this loop start at frame 0 and are first aged on the
        // next update, because the ripple loop has already run.
        int i = 0;

        while (i < EffectManager.effects.size())
        {
            updateEffect((int[])EffectManager.effects.elementAt(i++));
        }

        for (i = EffectManager.effects.size() - 1;i >= 0;i--)
        {
            int[] effect;
            if (((effect =
                      (int[])EffectManager.effects.elementAt(i))[7] &
                    256) != 0)
            {
                EffectManager.effects.removeElementAt(i);
            }
        }
    }

    /**
     * Draws all ripples beneath all effects; effects that drawEffect culls are only flagged here
     * and leave the list on the next update.
     */
    static void render(Graphics gfx, int offX, int offY)
    {
        EffectManager.graphics = gfx;
        EffectManager.offsetX = offX;
        EffectManager.offsetY = offY;

        int i = 0;

        while (i < EffectManager.ripples.size())
        {
            drawRipple((int[])EffectManager.ripples.elementAt(i++));
        }

        i = 0;

        while (i < EffectManager.effects.size())
        {
            drawEffect((int[])EffectManager.effects.elementAt(i++));
        }
    }

    static void clear()
    {
        EffectManager.ripples.removeAllElements();
        EffectManager.effects.removeAllElements();
    }

    /*
     * Effect slots: 0 frame, 1 x, 2 y (8.8 fixed point), 3 dx, 4 dy,
     * 5 sprite index, 6 frame count, 7 flags, 8 type.
     */
    static void spawnEffect(int type, int x, int y, int originX, int originY)
    {
        new StringBuffer().append("Create Effect: ").append(type).toString();

        // Type 2 returns before anything is added, so no type-2 effect is ever created.
        if (type == 2)
            return;

        int[] effect = new int[9];
        EffectManager.effects.addElement(effect);
        effect[8] = type;
        effect[1] = x;
        effect[2] = y;
        // type must be 0..8 to index the per-type tables; the frame count comes from the sprite's
        // animation unless a case below overrides it.
        effect[7] = EffectManager.effectFlags[type];
        effect[5] = EffectManager.spriteIndices[type];

        int frames;
        frames = MainScreen.animations[effect[5]].getFrameCount();
        effect[0] = 0;
        effect[6] = frames;

        int limit = 0;

        switch (type)
        {
        // Type 1 cycles two frames from a random start and, half the time, gets flag 32 so it
        // cycles backwards.
        case 1:
            effect[6] = 2;
            effect[0] = randomUpTo(2);
            limit = 1000;

            if (randomUpTo(2) == 0)
            {
                effect[7] |= 32;
            }

            break;

        case 2:
            effect[0] = randomUpTo(frames);
            limit = 1000;

            break;

        case 3:
            effect[0] = randomUpTo(frames - 1);
            limit = 2000;

            break;

        // Type 4 starts on its last frame, which flag 1 then holds, and loses flag 4, so its dy
        // never changes.
        case 4:
            effect[0] = frames - 1;
            limit = 4000;

            effect[7] &= ~4;

            break;

        // Types 5 and 6 start with no horizontal speed and a random downward dy of 0 to 511, under
        // two pixels per tick.
        case 5:
            effect[4] = randomUpTo(512);
            effect[3] = 0;

            break;

        case 6:
            effect[0] = randomUpTo(frames);
            effect[4] = randomUpTo(512);
            effect[3] = 0;

            break;

        default:
            break;
        }

        if (limit > 0)
        {
            // Velocity points from the origin to the spawn point, scaled by a random factor from
            // 256/256 to 319/256.
            int dx = (x - originX) * (256 + randomUpTo(64)) >> 8;
            int dy = (y - originY) * (256 + randomUpTo(64)) >> 8;

            // Scale the velocity into the range [limit / 2, limit]
            int dist;

            // E.g. x - originX of 10 pixels (2560), y equal to originY and a factor of 256/256
            // give dx 2560; with limit 1000 it halves to 1280, then 640, which is at least 500, so
            // dx is 640, or 2.5 pixels per tick. A zero offset stays zero because doubling needs
            // dist > 0.
            for (dist = maxAbs(dx, dy); dist > limit;dist >>= 1)
            {
                dx >>= 1;
                dy >>= 1;
            }

            for (; dist > 0 && dist < limit / 2;dist <<= 1)
            {
                dx <<= 1;
                dy <<= 1;
            }

            effect[3] = dx;
            effect[4] = dy;
        }

        if ((effect[7] & 64) != 0)
        {
            MainScreen.vibrate(200);
        }
    }

    /**
     * Flags are read once, so an effect that runs out of frames this tick still moves and spawns
     * ripples before it is removed.
     */
    private static void updateEffect(int[] effect)
    {
        int flags;

        if (((flags = effect[7]) & 0x1) == 0)
        {
            if ((flags & 32) == 0)
            {
                effect[0] += 1;

                // Without flag 16 the effect ends after its last frame; with 5 frames it is
                // flagged on the tick frame reaches 5.
                if (effect[0] >= effect[6])
                {
                    if ((flags & 16) != 0)
                    {
                        effect[0] = 0;
                    } else
                    {
                        effect[7] |= 256;
                    }
                }
            } else
            {
                effect[0] -= 1;

                if (effect[0] < 0)
                {
                    effect[0] = effect[6] - 1;
                }
            }
        }

        if ((flags & 2) != 0)
        {
            effect[1] += effect[3];
            effect[2] += effect[4];

            if ((flags & 4) != 0)
            {
                effect[4] += 128;
            }
        }

        if ((flags & 8) != 0)
        {
            addRippleJittered(effect[1], effect[2]);
            addRippleJittered(effect[1], effect[2]);
        }
    }

    private static void drawEffect(int[] effect)
    {
        if ((effect[7] & 0x100) == 0)
        {
            int dx = (effect[1] >> 8) - EffectManager.offsetX;
            int dy = (effect[2] >> 8) - EffectManager.offsetY;
            MainScreen.animations[effect[5]]
            .drawFrame(EffectManager
                       .graphics, dx,
                          dy, effect[0],
                          0);

            if ((effect[7] & 2) != 0)
            {
                // Only the left, right and bottom edges cull, each with a 20 pixel margin; an
                // effect leaving through the top stays alive.
                if ((dx < -20) || (dx > EffectManager.screenWidth + 20) ||
                        (dy > EffectManager.screenHeight + 20))
                {
                    effect[7] |= 256;
                }
            }
        }
    }

    static void addRipple(int x, int y)
    {
        int[] ripple = new int[3];
        EffectManager.ripples.addElement(ripple);

        ripple[1] = x;
        ripple[2] = y;
        ripple[0] = 0;
    }

    static void addRippleJittered(int x, int y)
    {
        int[] ripple = new int[3];
        EffectManager.ripples.addElement(ripple);

        // Adds -8 to +7 pixels of jitter on each axis, shifted into 8.8 fixed point.
        ripple[1] = x + (randomUpTo(16) - 8 << 8);
        ripple[2] = y + (randomUpTo(16) - 8 << 8);
        ripple[0] = 0;
    }

    private static boolean tickRipple(int[] ripple)
    {
        ripple[0] += 1;

        if (ripple[0] < EffectManager.rippleLifetime)
        {
            return true;
        }

        return false;
    }

    private static void drawRipple(int[] ripple)
    {
        int dx = (ripple[1] >> 8) - EffectManager.offsetX;
        int dy = (ripple[2] >> 8) - EffectManager.offsetY;
        MainScreen.animations[41]
        .drawFrame(EffectManager.graphics, dx,
                                       dy,
                                       ripple[0], 0);
    }

    /**
     * Scales the low 10 bits of a random int (0..1023) to 0..n-1 for positive n; e.g. n = 2 gives
     * 0 below 512 and 1 otherwise, and n = 1 always gives 0.
     */
    static int randomUpTo(int n)
    {
        return n * (EffectManager.random.nextInt() & 0x3FF) >> 10;
    }

    private static int maxAbs(int x, int y)
    {
        if (x < 0)
        {
            x = -x;
        }

        if (y < 0)
        {
            y = -y;
        }

        if (x > y)
        {
            return x;
        }

        return y;
    }

    /**
     * Maps one period to 4096 phase units, negates the second half and mirrors each half around
     * 1024 onto the quarter-wave table; e.g. time = period / 4 returns amplitude and time = 3 *
     * period / 4 folds 3072 to 1024 with a minus sign. time must stay within 0..period or the
     * folded phase leaves the table.
     */
    static int scaledSine(int time, int period, int amplitude)
    {
        int phase = time * 4096 / period;
        int sign = 1;

        if (phase > 2048)
        {
            phase -= 2048;
            sign = -1;
        }

        if (phase > 1024)
        {
            phase = 2048 - phase;
        }

        return sign * (lookupSine(phase) * amplitude >> 10);
    }

    /**
     * Clamps t to 0..duration (duration must be nonzero) and turns it into a ratio out of 1024;
     * bit 0x10 reverses it, low nibble 2 eases in, 3 eases out, 4 eases both ways about the
     * midpoint, any other is linear. E.g. 0 to 100 at half duration gives 50 linear and 70 for
     * mode 3, since lookupSine(512) is 724.
     */
    static int interpolate(int from, int to, int t, int duration, int mode)
    {
        int delta = to - from;

        if (t < 0)
        {
            t = 0;
        }

        if (t > duration)
        {
            t = duration;
        }

        int ratio = (t << 10) / duration;

        if ((mode & 0x10) > 0)
        {
            ratio = 1024 - ratio;
        }

        switch (mode & 0xF)
        {
        case 2:
            ratio = 1024 - lookupSine(1024 - ratio);

            break;

        case 3:
            ratio = lookupSine(ratio);

            break;

        case 4:

            if (ratio >= 512)
            {
                ratio = 512 + (lookupSine(ratio - 512 << 1) >> 1);
            } else
            {
                ratio = 512 - (lookupSine(512 - ratio << 1) >> 1);
            }

            break;

        default:
            break;
        }

        return from + (delta * ratio >> 10);
    }

    /**
     * x runs 0..1024; x >> 5 picks an entry and the low 5 bits interpolate toward the next, e.g. x
     * = 48 gives 50 + (100 - 50) * 16 / 32 = 75; at x = 1024 the fraction is 0, so no entry past
     * the table's end is read.
     */
    static int lookupSine(int x)
    {
        int index = x >> 5;
        int frac = x & 0x1F;
        int value = EffectManager.sineTable[index];

        if (frac > 0)
        {
            value += (EffectManager.sineTable[(index + 1)] - value) * frac >>
                     5;
        }

        return value;
    }
}
