// Stand-in for the com.genexus application runtime: the database settings of client.cfg.
package com.genexus.db;

import com.genexus.ModelContext;

import java.util.Properties;

public class Namespace
{
	private static String dbUrl;
	private static String dbDriver;

	/**
	 * Keeps the database URL and driver of the ini file.
	 */
	public static void createNamespaces(Properties iniFile)
	{
		dbUrl = iniFile.getProperty("DB_URL");
		dbDriver = iniFile.getProperty("DB_DRIVER");
	}

	public static Namespace createNamespace(ModelContext context)
	{
		return new Namespace();
	}

	public boolean isRemoteGXDB()
	{
		return false;
	}

	public static String getDbUrl()
	{
		return dbUrl;
	}

	public static String getDbDriver()
	{
		return dbDriver;
	}
}
