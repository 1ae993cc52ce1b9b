package error;

/**
 * {@code CodedException} is a checked exception identified by a numeric code.
 */
public class CodedException extends Exception 
{
  
	private static final long serialVersionUID = 7330519489840500997L;

	/**
	 * The code is fixed at construction and is exposed only through getCode.
	 */
	private final int code;

  /** Returns the error code for this exception. */
  public int getCode() 
  {
    return code;
  }

  /**
   * Constructs a new CodedException with the specified exception code.
   * @param code the exception code.
   */
  public CodedException(int code) 
  {
    super();
    this.code = code;
  }
}
