// Stand-in for the com.genexus application runtime: the information kept for a handle.
package com.genexus.db;

public class UserInformation
{
	private boolean autoDisconnect = true;

	public void setAutoDisconnect(boolean value)
	{
		autoDisconnect = value;
	}
}
