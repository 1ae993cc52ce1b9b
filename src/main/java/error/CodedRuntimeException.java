package error;

/**
 * {@code CodedRuntimeException} is an unchecked exception identified by a
 * numeric code.
 */
public class CodedRuntimeException extends RuntimeException 
{
	private static final long serialVersionUID = 7906596804233893092L;

	private final int code;

	/** Returns the error code for this exception. */
	  public int getCode() 
	  {
	    return code;
	  }

	  /**
	   * Constructs a new CodedRuntimeException with the specified error code and
	   * {@code null} as its detail message.
	   */
	  public CodedRuntimeException(int errorCode) 
	  {
	    super();
	    this.code = errorCode;
	  }

	  /**
	   * Without an argument the code defaults to 0, and the detail message stays null.
	   */
	  public CodedRuntimeException() 
	  {
	    super();
	    this.code = 0;
	  }
	

}
