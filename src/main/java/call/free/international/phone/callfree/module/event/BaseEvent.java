/*
 * Abstract type with no members, so subclasses gain nothing beyond Object.
 */
package call.free.international.phone.callfree.module.event;

public abstract class BaseEvent{
    
}
