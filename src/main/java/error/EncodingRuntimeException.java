/*
 * Unchecked exception that keeps an UnsupportedEncodingException in its own final field.
 */
package error;

import java.io.UnsupportedEncodingException;

/**
 * {@link RuntimeException} which holds an {@link UnsupportedEncodingException}.
 */
public class EncodingRuntimeException extends RuntimeException 
{


  public EncodingRuntimeException(UnsupportedEncodingException exception) 
  {
    // A null argument fails construction with IllegalArgumentException, so the field is never
    // null.
    if (exception == null) 
    {
      throw new IllegalArgumentException();
    }
    this.cause = exception;
  }

  private final UnsupportedEncodingException cause;
}
