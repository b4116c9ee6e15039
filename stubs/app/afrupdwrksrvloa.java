// Stand-in for the knowledge-base program that registers a worker service and its load.
package app;

import com.genexus.GXProcedure;

import java.sql.Connection;

public class afrupdwrksrvloa extends GXProcedure
{
	public afrupdwrksrvloa(int remoteHandle)
	{
		super(remoteHandle);
	}

	/**
	 * queued[0] is 1 when a task of the capabilities waits in the queue.
	 */
	public void execute(String server, int port, double load, byte isFull, String capabilities, byte[] queued) throws Exception
	{
		Connection connection = KnowledgeBase.Open(getHandle());
		Object[] values = new Object[] { new Double(load), new Byte(isFull), capabilities, server, new Integer(port) };
		if (KnowledgeBase.Update(connection, "UPDATE SERVICE SET LOAD_INDICATOR = ?, IS_FULL = ?, CAPABILITIES = ? WHERE SERVER_NAME = ? AND PORT = ?", values) == 0)
			KnowledgeBase.Update(connection, "INSERT INTO SERVICE (LOAD_INDICATOR, IS_FULL, CAPABILITIES, SERVER_NAME, PORT) VALUES (?, ?, ?, ?, ?)", values);
		int count = KnowledgeBase.QueryInt(connection, "SELECT COUNT(*) FROM TASK WHERE STATE = 1 AND CAPABILITY = ?", new Object[] { capabilities });
		queued[0] = (byte)(count > 0 ? 1 : 0);
	}
}
