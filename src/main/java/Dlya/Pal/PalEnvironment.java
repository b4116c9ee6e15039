package Dlya.Pal;

import Dlya.Pal.IO.PalPath;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class PalEnvironment
{
	/**
	 * Platform line separator, used after each log entry and separator line.
	 */
	private static final String newLine = System.getProperty("line.separator");
	private static final String separationLine;
	static
	{
		StringBuffer sb = new StringBuffer();
		// Separator is 79 dashes, so one line fits an 80-column console.
		for (int i = 0; i < 79; i++)
			sb.append('-');
		separationLine = sb.toString();
	}
	private static final Object syncWriteLog = new Object();
	private static java.util.Date lastClearLog = new java.util.Date(0);
	private static boolean consoleLineAtBegin = false;
	private static boolean consoleLineAtEnd = false;

	public static void Initialize()
	{
	}

	public static void WriteStdOutLine(String message)
	{
		System.out.println(message);
	}

	public static void WriteLogEntry(String logName, String logSource, int type,
			String message, boolean echoInStdOut)
	{
		if (logName == null)
			logName = "Application";

		// One lock for directory creation, cleanup, file append and console echo, so entries from
		// several threads never interleave.
		synchronized (syncWriteLog)
		{
			// Agrega el directorio de log.
			String applicationPath = System.getProperty("user.dir");
			// Logs go under "log" in the working directory, not in the application path.
			String logFilePath = PalPath.Combine(applicationPath, "log");

			// Crea el directorio de log si no existe.
			File file = new File(logFilePath);
			if (!file.isDirectory())
			{
				// Only a failed directory creation escapes as an exception; write failures below
				// are swallowed.
				if (!file.mkdir())
					throw new RuntimeException("Directory '" + logFilePath
							+ "' couldn't be created.");
			}

			// Borra los logs viejos.
			ClearOldLogs(logFilePath, logName);

			// Agrega el nombre del archivo log.
			Calendar calendar = new GregorianCalendar();
			// One file per log name per day, e.g. "Application-2024-03-07.log"; the date comes
			// from the local calendar.
			String fileName = GetLogFileName(logName, calendar);
			logFilePath = PalPath.Combine(logFilePath, fileName);

			// Arma el mensaje con la fecha del sistema.
			String errorType;
			switch (type)
			{
			case PalEventLogEntryType.Error:
				errorType = "Error";
				break;
			case PalEventLogEntryType.Warning:
				errorType = "Warning";
				break;
			default:
				errorType = "Info";
				break;
			}
			java.util.Date timestamp = new java.util.Date();
			String fullMessage = "[" + DateFormat.getInstance().format(timestamp)
					+ "] " + errorType + ": " + message;

			// Escribe en el archivo.
			FileWriter fileWriter = null;
			try
			{
				// Opened in append mode and closed after every entry, so several entries each day
				// share the file.
				fileWriter = new FileWriter(logFilePath, true);
				fileWriter.write(fullMessage);
				fileWriter.write(get_NewLine());
				fileWriter.write(separationLine);
				fileWriter.write(get_NewLine());
			}
			catch (IOException e)
			{
			}
			finally
			{
				try
				{
					if (fileWriter != null)
						fileWriter.close();
				}
				catch (IOException e)
				{
				}
			}

			// Escribe en la consola.
			if (echoInStdOut)
				switch (type)
				{
				case PalEventLogEntryType.Error:
					if (consoleLineAtBegin)
						System.err.println(separationLine);
					System.err.println(fullMessage);
					if (consoleLineAtEnd)
						System.err.println(separationLine);
					break;
				case PalEventLogEntryType.Information:
					if (consoleLineAtBegin)
						System.out.println(separationLine);
					System.out.println(fullMessage);
					if (consoleLineAtEnd)
						System.out.println(separationLine);
					break;
				// Warnings are written to the file but never echoed to the console.
				case PalEventLogEntryType.Warning:
					break;
				}
		}
	}

	public static int get_Platform()
	{
		return 2;
	}

	public static String get_ApplicationPath()
	{
		String jarExtension = ".jar";

		Class c = PalEnvironment.class;
		String path = c.getProtectionDomain().getCodeSource().getLocation().toString();
		final String protocol = "file:";
		if (path.startsWith(protocol))
			path = path.substring(protocol.length());

		// Replace '/' by correct slashes.
		if (File.separatorChar != '/')
			path = path.replace('/', File.separatorChar);

		// If application is running inside a jar file, get its directory.
		int len = path.length();
		int extLen = jarExtension.length();
		// When code runs from a jar, the jar's directory is returned; for a class directory the
		// path is returned unchanged.
		if ((len > extLen)
				&& path.substring(len - extLen, len).equalsIgnoreCase(jarExtension))
		{
			int k = path.lastIndexOf(File.separatorChar);
			if (k != -1)
				path = path.substring(0, k);
		}

		return path;
	}

	public static final String get_MachineName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			// Host lookup failures are rethrown unchecked with the same message.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static final String get_NewLine()
	{
		return newLine;
	}

	public static final void set_ConsoleLineAtBegin(boolean value)
	{
		consoleLineAtBegin = value;
	}

	public static final void set_ConsoleLineAtEnd(boolean value)
	{
		consoleLineAtEnd = value;
	}

	//
	// Private.
	//

	private static String GetLogFileName(String logName,
			Calendar date)
	{
		// Get date components.
		int year = date.get(Calendar.YEAR);
		// Calendar months count from 0, so 1 is added to give 1 to 12.
		int month = date.get(Calendar.MONTH) + 1;
		int day = date.get(Calendar.DAY_OF_MONTH);

		// Get the log readable name for log file name.
		return logName + "-" + Integer.toString(year) + "-"
				+ (month < 10 ? "0" + Integer.toString(month) : Integer.toString(month))
				+ "-" + (day < 10 ? "0" + Integer.toString(day) : Integer.toString(day))
				+ ".log";
	}

	/**
	 * Reads the date after the first '-', e.g. "App-2024-03-07.log" gives 7 March 2024. A log name
	 * containing '-' shifts the offsets, so that file parses to null and is never deleted.
	 */
	private static Calendar ParseLogDate(String fileName)
	{
		int k = fileName.indexOf('-');
		// Checks that at least the month digits fit; a shorter day part throws and is caught as
		// null.
		if ((k != -1) && (k + 8 < fileName.length()))
			try
			{
				int year = Integer.parseInt(fileName.substring(k + 1, k + 5));
				int month = Integer.parseInt(fileName.substring(k + 6, k + 8));
				int date = Integer.parseInt(fileName.substring(k + 9, k + 11));
				return new GregorianCalendar(year, month - 1, date);
			}
			catch (Exception e)
			{
			}

		return null;
	}

	private static final void ClearOldLogs(String path, String logName)
	{
		final int clearLogAfterDays = 60;

		// Me fijo las veces que deberia buscar logs viejos.
		java.util.Date now = new java.util.Date();
		// Cleanup runs at most once per 24 hours, counted from the last run and not from midnight.
		java.util.Date nextClearLog = new java.util.Date(now.getTime() - 24 * 60 * 60
				* 1000);
		if (nextClearLog.after(lastClearLog))
		{
			try
			{
				// Busca todos los logs.
				File logPath = new File(path);
				// list returns null if the directory cannot be read; the outer catch absorbs that.
				String[] files = logPath.list();
				String logPrefix = logName + "-";

				// Borra cada log viejo.
				for (int i = 0; i < files.length; i++)
				{
					String fileName = files[i];

					// Solo considera los archivos que empiezan con el nombre del log.
					if (fileName.startsWith(logPrefix))
					{
						// Obtiene la fecha desde el nombre del archivo.
						Calendar fileDate = ParseLogDate(fileName);
						if (fileDate != null)
						{
							// Obtiene el tiempo transcurrido desde que se creo el log y la
							// fecha actual.
							int elapsedDays =
									(int) ((now.getTime() - fileDate.getTime().getTime()) / (24 * 60
											* 60 * 1000));

							// Borra el log si ia tiene mas de 60 dias.
							if (elapsedDays > clearLogAfterDays)
								try
								{
									// Create the file object and delete the file.
									File file = new File(logPath, fileName);
									file.delete();
								}
								catch (Exception e)
								{
								}
						}
					}
				}
			}
			catch (Exception e)
			{
			}

			// Guarda que limpio los logs hoy.
			lastClearLog = now;
		}
	}

}
