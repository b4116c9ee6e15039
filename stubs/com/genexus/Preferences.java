// Stand-in for the com.genexus application runtime: the preferences read from client.cfg.
package com.genexus;

import java.util.Properties;

public class Preferences
{
	private Properties iniFile;

	public Preferences(Properties iniFile)
	{
		this.iniFile = iniFile;
	}

	public Properties getIniFile()
	{
		return iniFile;
	}
}
