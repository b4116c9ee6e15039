// Stand-in for the com.genexus application runtime: the settings of the running application.
package com.genexus;

public class ApplicationContext
{
	private static ApplicationContext instance = new ApplicationContext();

	private boolean servletEngine;
	private String servletEngineDefaultPath;
	private boolean poolConnections;

	public static ApplicationContext getInstance()
	{
		return instance;
	}

	public void setServletEngine(boolean value)
	{
		servletEngine = value;
	}

	public void setServletEngineDefaultPath(String value)
	{
		servletEngineDefaultPath = value;
	}

	public void setPoolConnections(boolean value)
	{
		poolConnections = value;
	}
}
