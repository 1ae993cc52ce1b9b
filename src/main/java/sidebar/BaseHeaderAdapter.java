package sidebar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A RecyclerView adapter over the country records "flag#label#country name#area code" of the
 * country lists (CommonTools.getCountryCodes); the label groups the rows under the side bar's
 * letters.
 */
public abstract class BaseHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** One country record, split into its fields. */
    public static class CountryEntry {
        private final String flagUnicode;
        private final String label;
        private final String countryName;
        private final String areaCode;

        CountryEntry(String record) {
            String[] fields = record.split("#");
            flagUnicode = fields.length > 0 ? fields[0] : "";
            label = fields.length > 1 ? fields[1] : "";
            countryName = fields.length > 2 ? fields[2] : "";
            areaCode = fields.length > 3 ? fields[3] : "";
        }

        public String getFlagUnicode() {
            return flagUnicode;
        }

        public String getLabel() {
            return label;
        }

        public String getCountryName() {
            return countryName;
        }

        public String getAreaCode() {
            return areaCode;
        }
    }

    private final ArrayList<CountryEntry> items = new ArrayList<>();

    /** Replaces the rows with these records. */
    public void addAll(Collection<String> records) {
        items.clear();
        for (String record : records) {
            items.add(new CountryEntry(record));
        }
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public CountryEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
