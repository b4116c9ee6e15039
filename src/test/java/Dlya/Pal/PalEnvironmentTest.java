/*
 * Checks that WriteLogEntry appends the entry to a file under log named after the source and
 * today's date, and that old files of the source are deleted: one dated 61 days back goes, and one
 * dated 59 days back stays.
 */
package Dlya.Pal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class PalEnvironmentTest
{
	private static String FileName(Calendar date)
	{
		// Calendar.MONTH counts from zero, hence the + 1 to match the month in the file name.
		return String.format("EnvTest-%04d-%02d-%02d.log", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
				date.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void LogEntryGoesToTheDayFileAndOldFilesAreDeleted() throws Exception
	{
		// Surefire gives each test class its own JVM, so this is the first entry and cleans up.
		File log = new File("log");
		log.mkdir();
		Calendar old = new GregorianCalendar();
		old.add(Calendar.DAY_OF_MONTH, -61);
		File oldFile = new File(log, FileName(old));
		oldFile.createNewFile();
		Calendar recent = new GregorianCalendar();
		recent.add(Calendar.DAY_OF_MONTH, -59);
		File recentFile = new File(log, FileName(recent));
		recentFile.createNewFile();

		PalEnvironment.WriteLogEntry("EnvTest", "source", PalEventLogEntryType.Error, "Something failed.", false);

		File today = new File(log, FileName(new GregorianCalendar()));
		assertTrue(new String(Files.readAllBytes(today.toPath()), "UTF-8").contains("] Error: Something failed."));
		assertFalse(oldFile.exists());
		assertTrue(recentFile.exists());
		// Both files are removed so a later run starts without them.
		recentFile.delete();
		today.delete();
	}
}
