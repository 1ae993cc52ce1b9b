package error;

/**
 * {@link RuntimeException} which wraps a cause.
 */
public class WrappedRuntimeException extends RuntimeException 
{


  public WrappedRuntimeException(Throwable cause) 
  {
    // RuntimeException(Throwable) takes its message from cause.toString(). A null cause gives a
    // null message.
    super(cause);
  }

  private static final long serialVersionUID = -6468967874576651628L;
}
