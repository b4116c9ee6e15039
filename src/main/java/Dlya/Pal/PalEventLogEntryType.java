/*
 * Integer codes for log entry severity, used as switch cases.
 */
package Dlya.Pal;

public class PalEventLogEntryType
{
	public final static int Error = 0;
	public final static int Warning = 1;
	public final static int Information = 2;
}
