package app.ranges;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

/**
 * An iterator over a progression of values of type `Int`.
 * @property step the number by which the value is incremented on each step.
 */
public final class IntRangeIterator extends IntIterator{
    private final int step;
    private int next;
    private final int last;
    private boolean nextAvailable;

    /**
     * Expects last to be first plus a whole number of steps, because the end is found only by
     * equality with last. Example: (1, 3, 1) yields 1, 2, 3.
     */
    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;

        // A step that is not positive counts downward.
        if (step > 0) {
            this.nextAvailable = first <= last;
        } else {
            this.nextAvailable = first >= last;
        }

        // When the range is empty, next is set to last so the first nextInt hits the last check
        // and throws instead of returning first.
        this.next = this.nextAvailable ? first : last;
    }

    @Override
    public boolean hasNext() {
        return nextAvailable;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        if (value == last) {
            if (!nextAvailable)
                throw new NoSuchElementException();
            nextAvailable = false;
        } else {
            next += step;
        }
        return value;
    }
}
