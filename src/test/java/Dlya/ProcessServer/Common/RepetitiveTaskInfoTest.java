/*
 * Checks both directions of the parameter string of a repetitive task.
 */
package Dlya.ProcessServer.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RepetitiveTaskInfoTest
{
	@Test
	public void ParametersToStringQuotesAllButNumbersAndPaths()
	{
		// a b is single-quoted, and it's is double-quoted because it holds a single quote.
		assertEquals("12, 'a b', \"it's\", 1.5/2", RepetitiveTaskInfo.ParametersToString(new String[] { "12", "a b", "it's", "1.5/2" }));
	}

	@Test
	public void ParametersFromStringReadsBareAndQuotedValues()
	{
		assertArrayEquals(new String[] { "12", "a, b", "it's", "x" }, RepetitiveTaskInfo.ParametersFromString("12 , 'a, b' ,\t\"it's\",x"));
		// An unclosed quote runs to the end of the string.
		assertArrayEquals(new String[] { "open" }, RepetitiveTaskInfo.ParametersFromString("'open"));
	}
}
