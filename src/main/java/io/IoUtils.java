/*
 * Closes a possibly null resource; when an earlier throwable is given, a failure on close is
 * attached to it as suppressed instead of thrown.
 */
package io;

import java.io.Closeable;
import java.io.IOException;

public abstract class IoUtils
{

	public static final void closeQuietly( Closeable closeable, // may be null
			Throwable originalThrowable ) throws IOException
	{
		if ( closeable == null )
		{
			return;
		}

		if ( originalThrowable == null )
		{
			closeable.close( );
			return;
		}
		else
		{
			try
			{
				closeable.close( );
			}
			catch ( Throwable e )
			{
				originalThrowable.addSuppressed( e );
			}

		}
	}
}
