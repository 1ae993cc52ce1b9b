/*
 * Describes an event subscription: a key naming the event, the lifecycle owner that scopes it, and
 * the observer that receives ValueBox values.
 */
package call.free.international.phone.callfree.module.event.letter;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import call.free.international.phone.callfree.module.event.ValueBox;

public interface Letter {

    String getLetterKey();

    LifecycleOwner getLifecycleOwner();

    Observer<ValueBox> getObserver();
}
