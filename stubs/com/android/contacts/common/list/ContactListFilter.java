package com.android.contacts.common.list;

/**
 * Stand-in for AOSP contacts-common's ContactListFilter: which contacts a list shows. Only the
 * default filter (all contacts of the default directory) is used by the app.
 */
public final class ContactListFilter {
    public static final int FILTER_TYPE_DEFAULT = -1;

    public final int filterType;

    private ContactListFilter(int filterType) {
        this.filterType = filterType;
    }

    public static ContactListFilter createFilterWithType(int filterType) {
        return new ContactListFilter(filterType);
    }
}
