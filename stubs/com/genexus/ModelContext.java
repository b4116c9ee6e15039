// Stand-in for the com.genexus application runtime: the model context of an application package.
package com.genexus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ModelContext
{
	private Preferences preferences;

	/**
	 * Reads the key=value lines of client.cfg, a resource beside packageClass.
	 */
	public ModelContext(Class packageClass)
	{
		Properties iniFile = new Properties();
		InputStream stream = packageClass.getResourceAsStream("client.cfg");
		if (stream != null)
		{
			try
			{
				try
				{
					iniFile.load(stream);
				}
				finally
				{
					stream.close();
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		preferences = new Preferences(iniFile);
	}

	public Preferences getPreferences()
	{
		return preferences;
	}
}
