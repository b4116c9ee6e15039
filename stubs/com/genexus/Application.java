// Stand-in for the com.genexus application runtime: the set of threads marked as interrupted.
package com.genexus;

import java.util.Hashtable;

public class Application
{
	private static Hashtable interruptedThreads = new Hashtable();

	public static void addInterruptedThread(long threadId)
	{
		interruptedThreads.put(new Long(threadId), new Long(threadId));
	}

	public static void removeInterruptedThread(long threadId)
	{
		interruptedThreads.remove(new Long(threadId));
	}

}
