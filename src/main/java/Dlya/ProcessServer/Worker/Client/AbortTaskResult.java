/*
 * Integer result codes for aborting a task, with 999 for unknown errors.
 */
package Dlya.ProcessServer.Worker.Client;

public class AbortTaskResult
	{
	public static final int Ok = 0;
	public static final int InvalidTask = 1;
	public static final int AbortDelayed = 2;
	public static final int UnknownError = 999;
	}
