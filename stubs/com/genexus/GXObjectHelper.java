// Stand-in for the com.genexus application runtime: the user information of a handle.
package com.genexus;

import com.genexus.db.UserInformation;

public class GXObjectHelper
{
	public static UserInformation getUserInformation(ModelContext context, int handle)
	{
		return new UserInformation();
	}
}
