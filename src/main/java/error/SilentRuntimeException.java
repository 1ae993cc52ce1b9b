/*
 * Unchecked exception adding nothing to RuntimeException except a serial version.
 */
package error;

public class SilentRuntimeException extends RuntimeException 
{

  private static final long serialVersionUID = -785314021592982715L;
}
