/*
 * Event with no data, so only its class type carries any meaning.
 */
package com.prinono.callfree.modules.event;

public class FetchFreeNumberEvent {
    public FetchFreeNumberEvent() {
    }
}
