// Stand-in for the process server's knowledge base: the database that the afr programs share, with
// its tables TASK, SERVICE and WAIT, created when missing.
package app;

import com.genexus.db.DBConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class KnowledgeBase
{
	private static boolean tablesCreated = false;

	/**
	 * The connection of the program's handle; the worker closes it after the program.
	 */
	public static Connection Open(int handle) throws Exception
	{
		Connection connection = DBConnectionManager.getInstance().getConnection(handle);
		if (!tablesCreated)
		{
			Statement statement = connection.createStatement();
			try
			{
				statement.execute("CREATE TABLE IF NOT EXISTS TASK (PROCESS_ID INT NOT NULL, TASK_ID INT NOT NULL, "
						+ "PROGRAM_NAME VARCHAR(256), ARGUMENTS VARCHAR(100000), USER_NAME VARCHAR(256), WORKSTATION VARCHAR(256), "
						+ "CAPABILITY VARCHAR(256), OUTPUT_FILE TINYINT DEFAULT 0, STATE TINYINT, ERROR_TEXT VARCHAR(1000000), "
						+ "DESCRIPTION VARCHAR(1000), PERCENTAGE SMALLINT, SERVER_NAME VARCHAR(256), PORT INT, "
						+ "PRIMARY KEY (PROCESS_ID, TASK_ID))");
				statement.execute("CREATE TABLE IF NOT EXISTS SERVICE (SERVER_NAME VARCHAR(256) NOT NULL, PORT INT NOT NULL, "
						+ "LOAD_INDICATOR DOUBLE, IS_FULL TINYINT, CAPABILITIES VARCHAR(256), PRIMARY KEY (SERVER_NAME, PORT))");
				statement.execute("CREATE TABLE IF NOT EXISTS WAIT (SERVER_NAME VARCHAR(256) NOT NULL, PORT INT NOT NULL, "
						+ "PROCESS_ID INT NOT NULL)");
			}
			finally
			{
				statement.close();
			}
			tablesCreated = true;
		}
		return connection;
	}

	/**
	 * Runs an INSERT, UPDATE or DELETE and returns the number of rows it changed.
	 */
	public static int Update(Connection connection, String sql, Object[] values) throws SQLException
	{
		PreparedStatement statement = Prepare(connection, sql, values);
		try
		{
			return statement.executeUpdate();
		}
		finally
		{
			statement.close();
		}
	}

	/**
	 * The first column of the first row as an int; 0 when there is no row.
	 */
	public static int QueryInt(Connection connection, String sql, Object[] values) throws SQLException
	{
		PreparedStatement statement = Prepare(connection, sql, values);
		try
		{
			ResultSet resultSet = statement.executeQuery();
			return resultSet.next() ? resultSet.getInt(1) : 0;
		}
		finally
		{
			statement.close();
		}
	}

	public static PreparedStatement Prepare(Connection connection, String sql, Object[] values) throws SQLException
	{
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			statement.setObject(i + 1, values[i]);
		return statement;
	}

	/**
	 * {needWait, hasErrors}: whether a task of the process is still running or queued, and whether
	 * one of its tasks ended with an error.
	 */
	public static boolean[] ProcessState(Connection connection, int processId) throws SQLException
	{
		Object[] values = new Object[] { new Integer(processId) };
		int pending = QueryInt(connection, "SELECT COUNT(*) FROM TASK WHERE PROCESS_ID = ? AND STATE IN (0, 1)", values);
		int errors = QueryInt(connection, "SELECT COUNT(*) FROM TASK WHERE PROCESS_ID = ? AND STATE = 3", values);
		return new boolean[] { pending > 0, errors > 0 };
	}
}
