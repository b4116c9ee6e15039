/*
 * Unchecked wrapper for another throwable; the single-argument form uses the fixed message
 * "Internal error".
 */
package Dlya.Pal;

public class PalRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 0L;

	public PalRuntimeException(String message, Throwable inner)
	{
		super(message, inner);
	}

	public PalRuntimeException(Throwable inner)
	{
		super("Internal error", inner);
	}
}
