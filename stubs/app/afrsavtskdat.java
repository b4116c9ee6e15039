// Stand-in for the knowledge-base program that saves the description and percentage of a task.
package app;

import com.genexus.GXProcedure;

import java.sql.Connection;

public class afrsavtskdat extends GXProcedure
{
	public afrsavtskdat(int remoteHandle)
	{
		super(remoteHandle);
	}

	public void execute(int processId, int taskId, String description, short percentage, byte saveDescription, byte savePercentage) throws Exception
	{
		Connection connection = KnowledgeBase.Open(getHandle());
		Object[] key = new Object[] { new Integer(processId), new Integer(taskId) };
		if (saveDescription != 0)
			KnowledgeBase.Update(connection, "UPDATE TASK SET DESCRIPTION = ? WHERE PROCESS_ID = ? AND TASK_ID = ?", new Object[] { description, key[0], key[1] });
		if (savePercentage != 0)
			KnowledgeBase.Update(connection, "UPDATE TASK SET PERCENTAGE = ? WHERE PROCESS_ID = ? AND TASK_ID = ?", new Object[] { new Short(percentage), key[0], key[1] });
	}
}
