/*
 * Unchecked exception that HandlerPoster throws when it cannot send a handler message.
 */
package event.bus;

public class BusException extends RuntimeException {
	private static final long serialVersionUID = -2912559384646531479L;

	public BusException(String detailMessage) {
		super(detailMessage);
	}

	public BusException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
