package app.ranges;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

abstract class RangesKt {

    /**
     * Returns the value of this value if it is greater than or equal to the specified [minimumValue],
     * or the [minimumValue] otherwise.
     */
    public static int coerceAtLeast(int value, int minimumValue) {
        if (value < minimumValue) return minimumValue;
        return value;
    }

    /**
     * Returns the value of this value if it is greater than or equal to the specified [minimumValue],
     * or the [minimumValue] otherwise.
     */
    public static long coerceAtLeast(long value, long minimumValue) {
        if (value < minimumValue) return minimumValue;
        return value;
    }

    /**
     * Returns this value if it is less than or equal to the specified [maximumValue], or the [maximumValue] otherwise.
     */
    public static int coerceAtMost(int value, int maximumValue) {
        if (value > maximumValue) return maximumValue;
        return value;
    }

    /**
     * Returns this value if it is less than or equal to the specified [maximumValue], or the [maximumValue] otherwise.
     */
    public static long coerceAtMost(long value, long maximumValue) {
        if (value > maximumValue) return maximumValue;
        return value;
    }

    /**
     * Ensures that this value lies in the specified range [minimumValue]..[maximumValue].
     *
     * @return this value if it lies in the range, or [minimumValue] if this value is less than [minimumValue],
     * or [maximumValue] if this value is greater than [maximumValue].
     */
    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        // Equal bounds are allowed and return that single value; only reversed bounds throw.
        if (minimumValue > maximumValue)
            throw new IllegalArgumentException(
                    "Cannot coerce value to an empty range: " +
                            "maximum " + maximumValue + " is less than minimum " + minimumValue + ".");

        if (value < minimumValue) return minimumValue;
        if (value > maximumValue) return maximumValue;
        return value;
    }

    /**
     * Returns a progression from this value down to the specified [to] value with the step -1.
     */
    public static IntProgression downTo(int from, int to) {
        // Example: downTo(5, 2) yields 5, 4, 3, 2.
        return IntProgression.Companion.fromClosedRange(from, to, -1);
    }

    /**
     * Returns a range from this value up to but excluding the specified [to] value.
     *
     * If the [to] value is less than or equal to `this` value, then the returned range is empty.
     */
    public static IntRange until(int from, int to) {
        // For the minimum int, to - 1 would overflow to Integer.MAX_VALUE, so that case returns
        // the empty range directly. Example: until(0, 3) is 0..2, and until(3, 3) is 3..2, whose
        // first is above its last.
        if (to <= Integer.MIN_VALUE) return IntRange.Companion.getEMPTY();
        return new IntRange(from, to - 1);
    }

}
