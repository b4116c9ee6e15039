/*
 * Checks GetInvocationString: arguments are trimmed, trailing empty or null ones are dropped and
 * inner null ones are kept as empty; task 0 leaves off the process, task and user; no program name
 * gives Unknown.
 */
package Dlya.ProcessServer.Common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorkerTaskTest
{
	@Test
	public void InvocationStringLeavesOutTrailingEmptyArgumentsAndTaskZero()
	{
		assertEquals("prog(a, b), process 5, task 7, user joe",
				WorkerTask.GetInvocationString(5, 7, "joe", "prog", new String[] { "a", " b ", "", null }));
		assertEquals("prog(a, , b)", WorkerTask.GetInvocationString(5, 0, "joe", "prog", new String[] { "a", null, "b" }));
		assertEquals("prog()", WorkerTask.GetInvocationString(5, 0, "joe", "prog", null));
		assertEquals("Unknown", WorkerTask.GetInvocationString(5, 0, "joe", null, null));
	}
}
