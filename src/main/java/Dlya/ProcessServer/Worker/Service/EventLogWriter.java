/*
 * Writes a message to the ProcessServer event log, prefixed with a tag naming the service port; if
 * that write fails, it tries once to log an error entry holding the exception details and the
 * original message, and ignores a second failure.
 */
package Dlya.ProcessServer.Worker.Service;

import Dlya.Pal.InvariantFormater;
import Dlya.Pal.PalEnvironment;
import Dlya.Pal.PalEventLogEntryType;
import Dlya.Pal.PalException;

/**
 * Se encarga de escribir mensajes en el visor de eventos.
 */
public class EventLogWriter
{
	private static final String LogName = "ProcessServer";
    private static final String LogSource = "DLYAPROCWRK";
    private static final String ServiceName = "DLYA Process Server";

	public static void WriteEntry(int port, String message, int logLevel, boolean isConsoleMode)
    {
            message = GetServiceId(port) + message;
        try
		{
			PalEnvironment.WriteLogEntry(LogName, LogSource, logLevel, message, isConsoleMode);
		}
		catch (Throwable e)
		{
            try
			{
				PalEnvironment.WriteLogEntry(null, ServiceName, PalEventLogEntryType.Error, "An error occurred writting a message in the event log for source '" + LogSource + "'." + PalEnvironment.get_NewLine() + PalEnvironment.get_NewLine() + PalException.GetDetailedMessage(e) + PalEnvironment.get_NewLine() + PalEnvironment.get_NewLine() + "Message:" + PalEnvironment.get_NewLine() + message, true);
			}
			catch (Throwable eIgnore)
			{
			}
		}
    }

	/**
	 * Port 0 yields no prefix; any other port yields a bracketed source tag holding the port,
	 * followed by two line breaks.
	 */
	private static String GetServiceId(int port)
	{
		if (port == 0)
		{
			return "";
		}
		else
		{
			return "[Source: Service with port " + InvariantFormater.ToString(port) + "]" + PalEnvironment.get_NewLine() + PalEnvironment.get_NewLine();
		}
	}

}
