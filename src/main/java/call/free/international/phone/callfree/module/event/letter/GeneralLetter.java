/*
 * Defines a base event subscription that stores a key and a lifecycle owner from its constructor.
 * Its observer forwards each delivered ValueBox to the subclass's onReceived.
 */
package call.free.international.phone.callfree.module.event.letter;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import call.free.international.phone.callfree.module.event.ValueBox;

public abstract class GeneralLetter implements Letter{

    private String key;
    private LifecycleOwner lifecycleOwner;

    public GeneralLetter(String key, LifecycleOwner lifecycleOwner){
        this.key = key;
        this.lifecycleOwner = lifecycleOwner;
    }

    @Override
    public String getLetterKey(){
        return this.key;
    }

    @Override
    public LifecycleOwner getLifecycleOwner(){
        return this.lifecycleOwner;
    }

    @Override
    public Observer<ValueBox> getObserver(){
        // Each call builds a new Observer instance. Code that later unregisters has to keep the
        // exact instance it registered, not call this method again.
        return new Observer<ValueBox>() {
            @Override
            public void onChanged(ValueBox valueBox) {
                onReceived(valueBox);
            }
        };
    }

    public abstract void onReceived(ValueBox valueBox);
}
