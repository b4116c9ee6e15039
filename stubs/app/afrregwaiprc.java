// Stand-in for the knowledge-base program that registers a worker service waiting for a process.
package app;

import com.genexus.GXProcedure;

import java.sql.Connection;

public class afrregwaiprc extends GXProcedure
{
	public afrregwaiprc(int remoteHandle)
	{
		super(remoteHandle);
	}

	/**
	 * An ended process needs no wait; otherwise the service is told when it ends.
	 */
	public void execute(String server, int port, int processId, byte[] needWait, byte[] hasErrors) throws Exception
	{
		Connection connection = KnowledgeBase.Open(getHandle());
		boolean[] processState = KnowledgeBase.ProcessState(connection, processId);
		if (processState[0])
		{
			KnowledgeBase.Update(connection, "INSERT INTO WAIT (SERVER_NAME, PORT, PROCESS_ID) VALUES (?, ?, ?)", new Object[] { server, new Integer(port), new Integer(processId) });
			needWait[0] = 1;
		}
		else
		{
			needWait[0] = 0;
			hasErrors[0] = (byte)(processState[1] ? 1 : 0);
		}
	}
}
