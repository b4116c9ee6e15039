// Stand-in for the knowledge-base program that tells whether a process still has to be waited for.
package app;

import com.genexus.GXProcedure;

public class afrchkwaiprc extends GXProcedure
{
	public afrchkwaiprc(int remoteHandle)
	{
		super(remoteHandle);
	}

	public void execute(int processId, byte[] needWait, byte[] hasErrors) throws Exception
	{
		boolean[] processState = KnowledgeBase.ProcessState(KnowledgeBase.Open(getHandle()), processId);
		needWait[0] = (byte)(processState[0] ? 1 : 0);
		hasErrors[0] = (byte)(!processState[0] && processState[1] ? 1 : 0);
	}
}
