// Stand-in for the com.genexus application runtime: one JDBC connection per handle, opened on first
// use with the URL and driver of client.cfg.
package com.genexus.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

public class DBConnectionManager
{
	private static DBConnectionManager instance = new DBConnectionManager();

	private Hashtable connections = new Hashtable();

	public static DBConnectionManager getInstance()
	{
		return instance;
	}

	public Connection getConnection(int handle) throws SQLException, ClassNotFoundException
	{
		synchronized (connections)
		{
			Connection connection = (Connection)connections.get(new Integer(handle));
			if (connection == null)
			{
				// Loaded through the class container that loaded this class.
				Class.forName(Namespace.getDbDriver());
				connection = DriverManager.getConnection(Namespace.getDbUrl());
				connections.put(new Integer(handle), connection);
			}
			return connection;
		}
	}

	public void disconnect(int handle) throws SQLException
	{
		Connection connection = (Connection)connections.remove(new Integer(handle));
		if (connection != null)
			connection.close();
	}
}
