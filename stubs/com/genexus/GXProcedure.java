// Stand-in for the com.genexus application runtime: the base of the application's programs.
package com.genexus;

public class GXProcedure
{
	private static int lastHandle = 0;

	private int handle;

	/**
	 * A remote handle of -1 asks for a new handle; each handle has its own database connection.
	 */
	public GXProcedure(int remoteHandle)
	{
		if (remoteHandle == -1)
		{
			synchronized (GXProcedure.class)
			{
				remoteHandle = ++lastHandle;
			}
		}
		handle = remoteHandle;
	}

	public int getHandle()
	{
		return handle;
	}
}
