/*
 * Disconnects the database connections tied to a procedure object's handle. Other objects are
 * ignored and any failure is swallowed.
 */
package Dlya.Pal.Remoting;

import com.genexus.GXProcedure;
import com.genexus.db.DBConnectionManager;

public class CloseObjConnections
{
	public static void CloseConnections(Object o)
	{
		if (o instanceof GXProcedure) 
		{
			GXProcedure proc = (GXProcedure)o;
			try
			{
				DBConnectionManager.getInstance().disconnect(proc.getHandle());
			}
			catch(Exception e)
			{
			}
		}
	}
}
