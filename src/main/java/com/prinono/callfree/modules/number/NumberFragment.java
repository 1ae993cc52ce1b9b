/*
 * Declares the base for the number-flow fragments: the activity installs a FragmentListener
 * through setListener, and onResume calls updateTitle so each fragment refreshes its title when
 * resumed.
 */
package com.prinono.callfree.modules.number;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

public abstract class NumberFragment extends Fragment {

    public interface FragmentListener {

        public void onActionDone();

        public void goTarget(int badge, Bundle data);
    }

    public abstract void onBackPressed();

    public abstract void setListener(FragmentListener listener);

    public abstract void updateTitle();

    @Override
    public void onResume() {
        super.onResume();

        updateTitle();
    }
}
