/*
 * Integer constants for four states: running, queued, finished and error.
 */
package Dlya.ProcessServer.Worker.Intercom;

public class WorkerThreadState
	{
	public static final int Running = 0;
	public static final int Queued = 1;
	public static final int Finished = 2;
	public static final int Error = 3;
	}
