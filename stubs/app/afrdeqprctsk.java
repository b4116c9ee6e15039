// Stand-in for the knowledge-base program that takes the next queued task of a capability.
package app;

import com.genexus.GXProcedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class afrdeqprctsk extends GXProcedure
{
	public afrdeqprctsk(int remoteHandle)
	{
		super(remoteHandle);
	}

	/**
	 * taskId[0] is 0 when no task waits. ARGUMENTS holds each argument as its length, ';' and its
	 * text.
	 */
	public void execute(String capabilities, int[] processId, int[] taskId, String[] programName, String[] arguments,
			String[] userName, String[] workstation, String[] capability, byte[] outputFile) throws Exception
	{
		Connection connection = KnowledgeBase.Open(getHandle());
		taskId[0] = 0;
		// Another service may take the same row first; then the next one is tried.
		while (taskId[0] == 0)
		{
			PreparedStatement statement = KnowledgeBase.Prepare(connection, "SELECT PROCESS_ID, TASK_ID, PROGRAM_NAME, ARGUMENTS, USER_NAME, WORKSTATION, CAPABILITY, OUTPUT_FILE "
					+ "FROM TASK WHERE STATE = 1 AND CAPABILITY = ? ORDER BY PROCESS_ID, TASK_ID LIMIT 1", new Object[] { capabilities });
			try
			{
				ResultSet resultSet = statement.executeQuery();
				if (!resultSet.next())
					return;
				Object[] key = new Object[] { new Integer(resultSet.getInt(1)), new Integer(resultSet.getInt(2)) };
				if (KnowledgeBase.Update(connection, "UPDATE TASK SET STATE = 0 WHERE PROCESS_ID = ? AND TASK_ID = ? AND STATE = 1", key) == 1)
				{
					processId[0] = resultSet.getInt(1);
					taskId[0] = resultSet.getInt(2);
					programName[0] = Text(resultSet.getString(3));
					String text = Text(resultSet.getString(4));
					for (int i = 0, k = 0; k < text.length() && i < arguments.length; i++)
					{
						int separator = text.indexOf(';', k);
						int length = Integer.parseInt(text.substring(k, separator));
						arguments[i] = text.substring(separator + 1, separator + 1 + length);
						k = separator + 1 + length;
					}
					userName[0] = Text(resultSet.getString(5));
					workstation[0] = Text(resultSet.getString(6));
					capability[0] = Text(resultSet.getString(7));
					outputFile[0] = resultSet.getByte(8);
				}
			}
			finally
			{
				statement.close();
			}
		}
	}

	private static String Text(String value)
	{
		return value == null ? "" : value;
	}
}
