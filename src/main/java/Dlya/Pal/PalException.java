/*
 * Checked exception whose detailed message is either the plain message of a cross-domain exception
 * or a full stack trace.
 */
package Dlya.Pal;

import Dlya.Pal.Remoting.PalCrossDomainException;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PalException extends Exception
{
	public PalException(String message)
	{
		super(message);
	}

	public PalException(String message, Throwable exp)
	{
		super(message, exp);
	}

	private static final long serialVersionUID = 0L;

	public String GetDetailedMessage()
	{
		return GetDetailedMessage(this);
	}

	/**
	 * Obtiene el mensaje mas detallado, incluyendo el stack trace, si
	 * corresponde.
	 */
	public static String GetDetailedMessage(Throwable exp)
	{
		// A PalRuntimeException is skipped by recursing into its cause, so nested wrappers unwrap
		// repeatedly; that cause must be non-null.
		if (exp instanceof PalCrossDomainException)
			return exp.getMessage();
		else if (exp instanceof PalRuntimeException)
			return GetDetailedMessage(exp.getCause());

		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		exp.printStackTrace(printWriter);
		printWriter.close();
		// Trimming drops the trailing line break left by printStackTrace.
		return stringWriter.toString().trim();
	}
}
