/*
 * Process-wide event bus keyed by String, where each key lazily gets its own
 * FlexibleLiveData<ValueBox>. Observers attach through a Letter, and a post to a key reaches
 * whoever observes that same key. post writes synchronously and must run on the main thread, while
 * postInvalidate may be called from any thread and hands the value off to the main thread.
 */
package call.free.international.phone.callfree.module.event;

import call.free.international.phone.callfree.module.event.letter.Letter;
import call.free.international.phone.callfree.module.event.letter.RegisteredLetter;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

public final class EventMessenger {

    private EventMessenger() {
    }

    /**
     * One channel per key, kept until remove or removeAll; observers hold the channel object
     * itself, so after a key is removed its old observers miss later posts, which go to a freshly
     * created channel.
     */
    private final Map<String, FlexibleLiveData<ValueBox>> bus = new ConcurrentHashMap<>();

    //Instance
    private static class InstanceHolder {
        private final static EventMessenger instance = new EventMessenger();

        static EventMessenger getInstance() {
            return instance;
        }
    }

    /**
     * The lock makes check-then-put atomic, so two threads asking for the same new key share one
     * channel instead of each creating their own.
     */
    private FlexibleLiveData<ValueBox> createMessengerIfNecessary(final String key) {
        synchronized (bus) {
            if (!bus.containsKey(key)) {
                bus.put(key, new FlexibleLiveData<ValueBox>());
            }
            return bus.get(key);
        }
    }

    public static EventMessenger getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Lifecycle-bound observer
     */
    public static void observe(final Letter letter) {
        EventMessenger events = getInstance();
        FlexibleLiveData<ValueBox> d = events.createMessengerIfNecessary(letter.getLetterKey());
        // RegisteredLetter subscribers also receive the value already stored on the channel once
        // they become active; other letters get only values posted after they subscribe.
        d.observe(letter.getLifecycleOwner(), letter.getObserver(), letter instanceof RegisteredLetter);
    }

    /**
     * Always observer
     */
    public static void observeForever(final Letter letter) {
        EventMessenger events = getInstance();
        FlexibleLiveData<ValueBox> d = events.createMessengerIfNecessary(letter.getLetterKey());
        d.observeForever(letter.getObserver(), letter instanceof RegisteredLetter);
    }

    /**
     * Send message with an empty ValueBox
     */
    public static void post(final String key) {
        EventMessenger events = getInstance();
        FlexibleLiveData<ValueBox> d = events.createMessengerIfNecessary(key);
        // Goes through setValue, so calling this from a background thread throws
        // IllegalStateException.
        d.setValue(ValueBox.Void());
    }

    public static void postInvalidate(final String key) {
        EventMessenger events = getInstance();
        FlexibleLiveData<ValueBox> d = events.createMessengerIfNecessary(key);
        d.postValue(ValueBox.Void());
    }

    /**
     * Send ValuesBox with objects
     */
    public static void post(final String key, final ValueBox valueBox) {
        EventMessenger events = getInstance();
        FlexibleLiveData<ValueBox> d = events.createMessengerIfNecessary(key);
        d.setValue(valueBox);
    }

    public static void postInvalidate(final String key, final ValueBox valueBox) {
        EventMessenger events = getInstance();
        FlexibleLiveData<ValueBox> d = events.createMessengerIfNecessary(key);
        d.postValue(valueBox);
    }

    public void remove(final String key) {
        if (bus != null) bus.remove(key);
    }

    public void removeAll() {
        if (bus != null) bus.clear();
    }

}
