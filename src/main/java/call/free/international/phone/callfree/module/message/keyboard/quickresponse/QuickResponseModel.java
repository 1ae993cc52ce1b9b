package call.free.international.phone.callfree.module.message.keyboard.quickresponse;

/**
 * Declares an abstract class that has no fields or methods of its own.
 */
public abstract class QuickResponseModel {

}
