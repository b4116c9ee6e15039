/*
 * Integer result codes for starting a task, with 999 for unknown errors.
 */
package Dlya.ProcessServer.Worker.Client;

public class BeginTaskResult
	{
	public static final int Ok = 0;
	public static final int ServiceFull = 1;
	public static final int UnknownError = 999;
	}
