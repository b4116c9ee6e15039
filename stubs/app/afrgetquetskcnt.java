// Stand-in for the knowledge-base program that counts the queued tasks of a capability.
package app;

import com.genexus.GXProcedure;

public class afrgetquetskcnt extends GXProcedure
{
	public afrgetquetskcnt(int remoteHandle)
	{
		super(remoteHandle);
	}

	public void execute(String capabilities, int[] count) throws Exception
	{
		count[0] = KnowledgeBase.QueryInt(KnowledgeBase.Open(getHandle()), "SELECT COUNT(*) FROM TASK WHERE STATE = 1 AND CAPABILITY = ?", new Object[] { capabilities });
	}
}
