package reflection;

import enums.EnumEntries;
import enums.EnumEntriesFactory;

/**
 * Visibility of a callable.
 */
public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    /**
     * Built once, in declaration order, when the enum class is initialized.
     */
    private static final EnumEntries ENTRIES = EnumEntriesFactory.create(values());
}
