// Stand-in for the knowledge-base program that unregisters a worker service.
package app;

import com.genexus.GXProcedure;

public class afrunregwrksrv extends GXProcedure
{
	public afrunregwrksrv(int remoteHandle)
	{
		super(remoteHandle);
	}

	public void execute(String server, int port) throws Exception
	{
		KnowledgeBase.Update(KnowledgeBase.Open(getHandle()), "DELETE FROM SERVICE WHERE SERVER_NAME = ? AND PORT = ?", new Object[] { server, new Integer(port) });
	}
}
