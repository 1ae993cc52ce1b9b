/*
 * Base subscription like GeneralLetter that can be built with or without a lifecycle owner. In
 * both cases every delivered ValueBox goes through a fresh Observer to the subclass's onReceived.
 */
package call.free.international.phone.callfree.module.event.letter;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import call.free.international.phone.callfree.module.event.ValueBox;

public abstract class RegisteredLetter implements Letter{

    private String key;
    private LifecycleOwner lifecycleOwner;

    /**
     * With this constructor lifecycleOwner stays null, so getLifecycleOwner returns null for such
     * letters.
     */
    public RegisteredLetter(String key){
        this.key = key;
    }

    @Override
    public String getLetterKey() {
        return this.key;
    }

    @Override
    public LifecycleOwner getLifecycleOwner() {
        return this.lifecycleOwner;
    }

    @Override
    public Observer<ValueBox> getObserver() {
        // Each call returns a distinct Observer instance, so callers must reuse the same one when
        // removing it.
        return new Observer<ValueBox>() {
            @Override
            public void onChanged(ValueBox valueBox) {
                onReceived(valueBox);
            }
        };
    }

    public RegisteredLetter(String key, LifecycleOwner lifecycleOwner){
        this.key = key;
        this.lifecycleOwner = lifecycleOwner;
    }
    public abstract void onReceived(ValueBox valueBox);
}
