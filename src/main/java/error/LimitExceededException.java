/*
 * Checked exception with code 1009 that also carries the limit that was exceeded, readable through
 * getLimit.
 */
package error;

/**
 * An exception carrying the limit that has been exceeded.
 */
public class LimitExceededException extends CodedCheckedException 
{
	private static final long serialVersionUID = 6908339749836826785L;

public LimitExceededException(int limit) 
  {
    super(1009);
    this.limit = limit;
  }

  public int getLimit() 
  {
    return limit;
  }

  public LimitExceededException(String message, int limit) 
  {
    super(1009, message);
    this.limit = limit;
  }

  public LimitExceededException(String message) 
  {
    // Without a known limit, Integer.MAX_VALUE is stored.
    this(message, Integer.MAX_VALUE);
  }

  private final int limit;
}
