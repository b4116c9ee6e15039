/*
 * Wraps a long time value that is comparable and serializable. get_Now takes it from
 * java.util.Date milliseconds, and get_MinValue returns one shared instance holding zero.
 */
package Dlya.Pal;

public class PalDate implements java.io.Serializable
{
	private long time;
	private static PalDate minValue = new PalDate(0);

	public PalDate(long time)
	{
		this.time = time;
	}

	public int CompareTo(PalDate d)
	{
		if (time < d.time)
			return -1;
		if (time == d.time)
			return 0;

		return 1;
	}

	public static PalDate get_Now()
	{
		java.util.Date d = new java.util.Date();
		return new PalDate(d.getTime());
	}

	public static PalDate get_MinValue()
	{
		return minValue;
	}

	public long get_Time()
	{
		return time;
	}
}
