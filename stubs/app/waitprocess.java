// Stand-in for a program of the sample application: it waits for the process p[0] and logs an error
// when that process ended with errors.
package app;

import Dlya.ProcessServer.Worker.Intercom.ServiceProxy;
import com.genexus.GXProcedure;

public class waitprocess extends GXProcedure
{
	public waitprocess(int remoteHandle)
	{
		super(remoteHandle);
	}

	public void execute(String[] p)
	{
		int processId = Integer.parseInt(p[0]);
		// WaitProcess is true when the process ended without errors.
		if (!ServiceProxy.WaitProcess(processId))
		{
			int[] current = ServiceProxy.GetCurrentTaskId();
			ServiceProxy.WriteLogErrorMessage("Process " + processId + ", awaited by process " + current[0] + " task " + current[1] + ", ended with errors.");
		}
	}
}
