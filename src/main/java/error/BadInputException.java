package error;

/**
 * An exception indicating bad input.
 */
public class BadInputException extends CodedCheckedException 
{
	private static final long serialVersionUID = -9016496369828887591L;

public BadInputException(String message) 
  {
    // Uses code 1002, the same code as BadRequestException.
    super(1002, message);
  }
}
