/*
 * Holds the credit screen's state as four LiveData streams and fills them from EventMessenger
 * messages. Nothing flows until observeRemoteEvents is called with a lifecycle owner. A
 * remote-config message updates the earn-list stream and rereads the invite bonus from
 * preferences. A credit-refresh message pushes its data to the credits and config streams, and its
 * flag, as a string, to the flag stream.
 */
package call.free.international.phone.callfree.module.credit;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.event.letter.RegisteredLetter;

import config.AppPrefsProvider;

public class CreditViewModel extends ViewModel {
    private MutableLiveData earnListData;
    private MutableLiveData creditsData;
    private MutableLiveData configData;
    private MutableLiveData flagData;

    private double inviteBonus = 0d;

    public CreditViewModel() {
        earnListData = new MutableLiveData();
        creditsData = new MutableLiveData();
        configData = new MutableLiveData();
        flagData = new MutableLiveData();
    }

    public LiveData getCreditsData() {
        return creditsData;
    }

    public LiveData getConfigData() {
        return configData;
    }

    public LiveData getEarnListData() {
        return earnListData;
    }

    public LiveData getFlagData() {
        return flagData;
    }

    // 監聽event
    public void observeRemoteEvents(LifecycleOwner lifecycleOwner) {
        // remote config
        EventMessenger.observe(new RegisteredLetter("messenger_remote_config", lifecycleOwner) {
            @Override
            public void onReceived(ValueBox box) {
                earnListData.setValue(box.data);
                loadInviteBonus();
            }
        });

        // 更新文本
        EventMessenger.observe(new RegisteredLetter("messenger_refresh_credit", lifecycleOwner) {
            @Override
            public void onReceived(ValueBox box) {
                // setValue dispatches synchronously and must run on the main thread, so active
                // observers see credits, then flag, then config, in that order.
                creditsData.setValue(box.data);
                flagData.setValue(String.valueOf(box.flag));
                configData.setValue(box.data);
            }
        });
    }

    private void loadInviteBonus() {
        inviteBonus = AppPrefsProvider.getInstance().getDouble("double_invite_friends_bonus");
    }
}
