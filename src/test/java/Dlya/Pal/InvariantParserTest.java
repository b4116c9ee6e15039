/*
 * Checks that ParseBool takes lowercase true and false, with surrounding spaces allowed, and
 * throws IllegalArgumentException for a capitalized True.
 */
package Dlya.Pal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class InvariantParserTest
{
	@Test
	public void ParseBoolTakesOnlyTrueAndFalse()
	{
		assertEquals(true, InvariantParser.ParseBool("true"));
		assertEquals(false, InvariantParser.ParseBool(" false "));
		try
		{
			InvariantParser.ParseBool("True");
			fail("'True' was taken.");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
