/*
 * Lists three lazy modes and caches them as a Kotlin entries list.
 */
package app.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LazyMode {

    SYNCHRONIZED(),

    PUBLICATION(),

    NONE();

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
