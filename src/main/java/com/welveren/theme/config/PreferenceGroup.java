/*
 * Holds an ordered list of child preferences, possibly nested groups, and finds them by key; the
 * group itself never themes a view, so updateView always returns false.
 */
package com.welveren.theme.config;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class PreferenceGroup extends MessagePreference {
    private final static String TAG = PreferenceGroup.class.getSimpleName();

    private ArrayList<MessagePreference> list = new ArrayList<MessagePreference>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean updateView(Object view, String packagename) {
        return false;
    }

    public void addChild(MessagePreference mp) {
        list.add(mp);
    }

    public void removePreference(int index) {
        list.remove(index);
    }

    public MessagePreference get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    /**
     * Depth-first: a nested group is searched fully before later siblings, and a group's own key
     * is never compared, only its leaves' keys. Returns the first match or null.
     */
    public MessagePreference findPreference(String key) {
        for (MessagePreference mp : list) {
            if (mp instanceof PreferenceGroup) {
                MessagePreference found = ((PreferenceGroup) mp).findPreference(key);
                if (found != null) {
                    return found;
                }
            } else if (mp.getKey().equals(key)) {
                return mp;
            }
        }
        return null;
    }

    /**
     * Looks only at direct children that are ViewPreference instances; groups and other kinds are
     * skipped, and -1 means no match.
     */
    public int getIndexOfPreference(String key) {
        int index = -1;
        MessagePreference mp;
        for (int i = 0; i < list.size(); i++) {
            mp = list.get(i);
            if (mp instanceof ViewPreference && mp.getKey().equals(key)) {
                index = i;
                break;
            }
        }
        return index;
    }
}
