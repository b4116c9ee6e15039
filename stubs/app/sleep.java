// Stand-in for a program of the sample application: it sleeps p[0] seconds and reports its progress
// each second.
package app;

import Dlya.ProcessServer.Worker.Intercom.ServiceProxy;
import com.genexus.GXProcedure;

public class sleep extends GXProcedure
{
	public sleep(int remoteHandle)
	{
		super(remoteHandle);
	}

	public void execute(String[] p) throws InterruptedException
	{
		int seconds = Integer.parseInt(p[0]);
		for (int i = 1; i <= seconds; i++)
		{
			ServiceProxy.UpdateTaskPercentage(i * 100 / seconds);
			ServiceProxy.UpdateTaskDescription("Second " + i + " of " + seconds);
			Thread.sleep(1000);
		}
	}
}
