/*
 * Parses text back into values, trimming surrounding whitespace first; dates are read as a long
 * time number.
 */
package Dlya.Pal;

public class InvariantParser
{
	public static int ParseInt(String s)
	{
		return Integer.parseInt(s.trim());
	}

	public static long ParseLong(String s)
	{
		return Long.parseLong(s.trim());
	}

	public static double ParseDouble(String s)
	{
		return Double.parseDouble(s.trim());
	}

	public static PalDate ParseDateTime(String s)
	{
		return new PalDate(ParseLong(s));
	}

	public static boolean ParseBool(String s)
	{
		s = s.trim();
		if (s.equals("true"))
			return true;
		if (s.equals("false"))
			return false;
		// Matching is case-sensitive, so "True" or "1" throws.
		throw new IllegalArgumentException(
				"String '" + s + "' cannot be converted to bool.");
	}
}
