/*
 * Lists the four visibilities a callable can report, with entries cached from values().
 */
package reflection;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Visibility of a callable.
 */
public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
