package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * View model of the dial page, kept by MainActivity under R.id.navigation_dial. The data event
 * carries a number to dial; the toggle event carries "show" or "toggle" for the dial pad.
 */
public class Base extends ViewModel {

    private final MutableLiveData<String> dataEvent = new MutableLiveData<>();
    private final MutableLiveData<String> toggleEvent = new MutableLiveData<>();

    public MutableLiveData<String> getDataEvent() {
        return dataEvent;
    }

    public MutableLiveData<String> getToggleEvent() {
        return toggleEvent;
    }
}
