/*
 * Checked exception with code 1002, with or without a message, the same code BadInputException
 * uses.
 */
package error;

/**
 * An exception indicating a bad request.
 */
public class BadRequestException extends CodedCheckedException 
{
	private static final long serialVersionUID = -1426533877490484964L;

	public BadRequestException() 
	{
    super(1002);
  }
	public BadRequestException(String message) 
	  {
	    super(1002, message);
	  }
}
