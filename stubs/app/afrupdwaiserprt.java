// Stand-in for the knowledge-base program that moves the waits of a service to its new port.
package app;

import com.genexus.GXProcedure;

public class afrupdwaiserprt extends GXProcedure
{
	public afrupdwaiserprt(int remoteHandle)
	{
		super(remoteHandle);
	}

	public void execute(int oldPort, int newPort) throws Exception
	{
		KnowledgeBase.Update(KnowledgeBase.Open(getHandle()), "UPDATE WAIT SET PORT = ? WHERE PORT = ?", new Object[] { new Integer(newPort), new Integer(oldPort) });
	}
}
