package app.core;

import enums.EnumEntries;
import enums.EnumEntriesFactory;

public enum LazyMode {

    SYNCHRONIZED(),

    PUBLICATION(),

    NONE();

    /**
     * Built once from values(), so entry order follows declaration order.
     */
    private static final EnumEntries entries = EnumEntriesFactory.create(values());
}
