/*
 * Wraps an exception in a PalRuntimeException and throws it, using either the given message or the
 * exception's own.
 */
package Dlya.ProcessServer.Common;

import Dlya.Pal.PalRuntimeException;

public class ExceptionHelper
{	
	public static void ThrowRuntimeException(String message, Exception e)
	{
		throw new PalRuntimeException(message, e);
	}
	
	public static void ThrowRuntimeException(Exception e)
	{
		throw new PalRuntimeException(e.getMessage(), e);
	}
}
