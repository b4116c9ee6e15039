// Stand-in for the knowledge-base program that records a new run of a repetitive task as a task of
// process 0.
package app;

import com.genexus.GXProcedure;

import java.sql.Connection;
import java.sql.SQLException;

public class afrbegnewreptsk extends GXProcedure
{
	public afrbegnewreptsk(int remoteHandle)
	{
		super(remoteHandle);
	}

	public void execute(String programName, String arguments, String userName, String workstation, String server, int port, int[] taskId) throws Exception
	{
		Connection connection = KnowledgeBase.Open(getHandle());
		// Two services may take the same free id; the one that loses tries the next.
		for (;;)
		{
			int newTaskId = KnowledgeBase.QueryInt(connection, "SELECT COALESCE(MAX(TASK_ID), 0) + 1 FROM TASK WHERE PROCESS_ID = 0", new Object[0]);
			try
			{
				KnowledgeBase.Update(connection, "INSERT INTO TASK (PROCESS_ID, TASK_ID, PROGRAM_NAME, ARGUMENTS, USER_NAME, WORKSTATION, SERVER_NAME, PORT, STATE) "
						+ "VALUES (0, ?, ?, ?, ?, ?, ?, ?, 0)", new Object[] { new Integer(newTaskId), programName, arguments, userName, workstation, server, new Integer(port) });
				taskId[0] = newTaskId;
				return;
			}
			catch (SQLException e)
			{
				// 23505: the id was taken meanwhile.
				if (!"23505".equals(e.getSQLState()))
					throw e;
			}
		}
	}
}
