package error;

/**
 * {@code CodedCheckedException} is a checked exception identified by a numeric
 * code.
 */
public class CodedCheckedException extends Exception 
{
	private static final long serialVersionUID = 3731842424390998726L;

/** Returns the error code for this exception. */
  public int getCode() 
  {
    return code;
  }

  /**
   * Constructs a new CodedCheckedException with the specified error code.
   */
  public CodedCheckedException(int code) 
  {
    super();
    this.code = code;
  }

  /**
   * Constructs a new CodedCheckedException with the specified error code and
   * message.
   */
  public CodedCheckedException(int code, String message) 
  {
    super(message);
    this.code = code;
  }

  /**
   * Constructs a new CodedCheckedException with the specified error code and
   * cause.
   */
  public CodedCheckedException(int code, Throwable cause) 
  {
    super(cause);
    this.code = code;
  }

  /**
   * The code is final, and every constructor sets it, with or without a message or cause.
   */
  private final int code;
}
