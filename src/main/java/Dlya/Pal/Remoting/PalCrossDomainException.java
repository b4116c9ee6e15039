/*
 * Checked exception that carries only a message, which PalDomain builds from a flattened error.
 */
package Dlya.Pal.Remoting;

public class PalCrossDomainException extends Exception
{
	private static final long serialVersionUID = 0;

	public PalCrossDomainException(String s)
	{
		super(s);
	}
}
