package random;

import java.util.Random;

/**
 * Abstract implementation of an IntSource that uses Random's nextInt().
 */
public abstract class RandomIntSource extends kotlin.random.Random {

    @Override
    public int nextInt() {
        // Covers the whole int range, negatives included. getRandom() is called again on every
        // draw.
        return this.getRandom().nextInt();
    }

    public abstract Random getRandom();
}
