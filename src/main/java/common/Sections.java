/*
 * Builds the section array and a position-to-section table in one pass over the names, then
 * answers SectionIndexer's lookups from them with indexes clamped into range. A title is the
 * name's first character in upper case, or "#" when the name is empty or, with groupNonLetters,
 * starts with a non-letter.
 */
package common;

import android.text.TextUtils;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Letter sections over a sorted list of names: one Section per first letter, in list order. With
 * groupNonLetters, names that do not start with a letter all fall into one "#" section.
 */
public class Sections implements SectionIndexer {

    /** One letter section: its title and the position of its first name. */
    public static class Section {
        private final String title;
        final int firstPosition;

        Section(String title, int firstPosition) {
            this.title = title;
            this.firstPosition = firstPosition;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    private final Section[] sections;
    private final int[] sectionOfPosition;

    public Sections(String[] names, boolean groupNonLetters) {
        ArrayList<Section> list = new ArrayList<>();
        sectionOfPosition = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            String title = titleOf(names[i], groupNonLetters);
            // A section opens whenever the title changes, so only sorted input gives one section
            // per letter: "ann", "Bob", "bo" give A@0 and B@1 with sectionOfPosition [0,1,1], but
            // "Al", "Bo", "Ann" give A, B, A.
            if (list.isEmpty() || !list.get(list.size() - 1).title.equals(title)) {
                list.add(new Section(title, i));
            }
            sectionOfPosition[i] = list.size() - 1;
        }
        sections = list.toArray(new Section[0]);
    }

    private static String titleOf(String name, boolean groupNonLetters) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        char first = name.charAt(0);
        if (groupNonLetters && !Character.isLetter(first)) {
            return "#";
        }
        // Upper-cased in the default locale, so the same name can get a different title under
        // another locale.
        return String.valueOf(first).toUpperCase(Locale.getDefault());
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sections.length == 0) {
            return 0;
        }
        // Out-of-range indexes are clamped: with two sections, -1 gives the first one's position
        // and 9 gives the last one's.
        return sections[Math.max(0, Math.min(sectionIndex, sections.length - 1))].firstPosition;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (sectionOfPosition.length == 0) {
            return 0;
        }
        return sectionOfPosition[Math.max(0, Math.min(position, sectionOfPosition.length - 1))];
    }
}
