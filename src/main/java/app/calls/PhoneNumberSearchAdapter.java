/*
 * Search adapter for contacts and numbers that enables its two sections only when there is a
 * formatted query. It highlights the query inside each row's name and number, and passes the query
 * to a ContactSearchLoader. The cursor columns it reads, 7 for the name and 3 for the number,
 * match the rows that ContactSearchLoader builds.
 */
package app.calls;

import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.android.contacts.common.list.ContactListItemView;

import calllog.QueryOptions;
import calllog.StringFilter;

public class PhoneNumberSearchAdapter extends ContactListAdapter {

    private StringFilter normalizedQuery = new StringFilter("", QueryOptions.defaults());

    public PhoneNumberSearchAdapter(Context context) {
        super(context);
    }

    @Override
    public void setQueryString(String queryString) {
        // Evaluated before super.setQueryString, so it reflects the formatted query held before
        // this call.
        boolean queryStringSupported = !TextUtils.isEmpty(getFormattedQueryString());

        // Refresh the list when either section changes its enabled state.
        boolean shouldReloadLoader = setSectionEnabled(0, queryStringSupported);

        // The OR assignment keeps both setSectionEnabled calls running, so section 1 is updated
        // even when section 0 already reported a change.
        shouldReloadLoader |= setSectionEnabled(1, queryStringSupported);

        if (shouldReloadLoader) {
            notifyDataSetChanged();
        }
        super.setQueryString(queryString);
    }

    @Override
    protected void bindViewHighlights(ContactListItemView viewHighlights, Cursor cursor) {
        viewHighlights.clearHighlights();

        String name = cursor.getString(7);
        String originalNumber = cursor.getString(3);
        String query = getQueryString();
        // With no name, number or query, the row keeps the cleared highlights.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(originalNumber) || TextUtils.isEmpty(query)) {
            return;
        }
        // Whitespace is removed so that highlight offsets match the compact numbers the loader
        // produces.
        String number = originalNumber.replaceAll("\\s*", "");
        // The contains test ignores case, but indexOf is case-sensitive, so a match that differs
        // only in case returns -1 and nothing is highlighted.
        if (name.toUpperCase().contains(query.toUpperCase()) && name.length() >= query.length()) {
            int callerIdFromPos = name.indexOf(query);
            if (callerIdFromPos != -1) {
                viewHighlights.highlightName(callerIdFromPos, callerIdFromPos + query.length());
            }
        }
        if (number.toUpperCase().contains(query.toUpperCase()) && number.length() >= query.length()) {
            int numberFromPos = number.indexOf(query);
            if (numberFromPos != -1) {
                viewHighlights.highlightNumber(numberFromPos, numberFromPos + query.length());
            }
        }
    }

    public void updateLoaderQuery(ContactSearchLoader contentLoader) {
        // A null query is sent to the loader as an empty string, which makes the loader list
        // call-log numbers only.
        if (getQueryString() == null) {
            contentLoader.setQuery("");
            normalizedQuery.setText("");
            return;
        }
        contentLoader.setQuery(getQueryString());
        // The normalized form keeps only dialable characters, so "(555) 12" becomes "55512".
        normalizedQuery.setText(PhoneNumberUtils.normalizeNumber(getQueryString()));
    }
}
