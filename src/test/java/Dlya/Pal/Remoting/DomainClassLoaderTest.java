/*
 * Asks one DomainClassLoader twice for a class that does not exist under target/app, expects
 * ClassNotFoundException both times, and closes the loader afterwards.
 */
package Dlya.Pal.Remoting;

import static org.junit.Assert.fail;

import org.junit.Test;

public class DomainClassLoaderTest
{
	@Test
	public void AClassNotFoundIsNotFoundAgain()
	{
		DomainClassLoader loader = new DomainClassLoader("target/app", new String[0], false, null, false);
		try
		{
			for (int i = 0; i < 2; i++)
			{
				try
				{
					loader.loadClass("app.nosuch");
					fail("A missing class was loaded.");
				}
				catch (ClassNotFoundException expected)
				{
				}
			}
		}
		finally
		{
			loader.close();
		}
	}
}
