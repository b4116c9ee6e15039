/*
 * Converts numbers, booleans and PalDate values to text independent of locale; a PalDate is
 * written as its raw time number.
 */
package Dlya.Pal;

public class InvariantFormater
{
	public static String ToString(int i)
	{
		return Integer.toString(i);
	}

	public static String ToString(long l)
	{
		return Long.toString(l);
	}

	public static String ToString(double d)
	{
		return Double.toString(d);
	}

	public static String ToString(boolean b)
	{
		return b ? "true" : "false";
	}

	public static String ToString(PalDate d)
	{
		return ToString(d.get_Time());
	}
}
