// Stand-in for the knowledge-base program that saves the state of a task and, when its process
// ends, notifies the worker services that wait for it.
package app;

import Dlya.ProcessServer.Common.IWorkerService;
import com.genexus.GXProcedure;

import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class afrsavtsksta extends GXProcedure
{
	public afrsavtsksta(int remoteHandle)
	{
		super(remoteHandle);
	}

	public void execute(String server, int port, int processId, int taskId, String userName, String capability,
			byte state, String errorText, byte flag, String[] result) throws Exception
	{
		Connection connection = KnowledgeBase.Open(getHandle());
		Object[] values = new Object[] { new Byte(state), errorText, server, new Integer(port), userName, capability,
				new Integer(processId), new Integer(taskId) };
		if (KnowledgeBase.Update(connection, "UPDATE TASK SET STATE = ?, ERROR_TEXT = ?, SERVER_NAME = ?, PORT = ?, USER_NAME = ?, CAPABILITY = ? "
				+ "WHERE PROCESS_ID = ? AND TASK_ID = ?", values) == 0)
			KnowledgeBase.Update(connection, "INSERT INTO TASK (STATE, ERROR_TEXT, SERVER_NAME, PORT, USER_NAME, CAPABILITY, PROCESS_ID, TASK_ID) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", values);
		result[0] = "";

		boolean[] processState = KnowledgeBase.ProcessState(connection, processId);
		if ((state == 2 || state == 3) && !processState[0])
		{
			Object[] process = new Object[] { new Integer(processId) };
			PreparedStatement statement = KnowledgeBase.Prepare(connection, "SELECT SERVER_NAME, PORT FROM WAIT WHERE PROCESS_ID = ?", process);
			try
			{
				ResultSet resultSet = statement.executeQuery();
				while (resultSet.next())
				{
					try
					{
						IWorkerService service = (IWorkerService)LocateRegistry.getRegistry(resultSet.getString(1), resultSet.getInt(2)).lookup("WorkerService");
						service.NotifyEndProcess(processId, processState[1]);
					}
					catch (Exception e)
					{
						// A service that is gone finds the end by its own check.
					}
				}
			}
			finally
			{
				statement.close();
			}
			KnowledgeBase.Update(connection, "DELETE FROM WAIT WHERE PROCESS_ID = ?", process);
		}
	}
}
