/*
 * Checks how WorkerServiceInfo takes the database name and server from the DB_URL line of the
 * application's client.cfg, for MySQL, SQL Server and AS/400 URLs, and for no file at all.
 */
package Dlya.ProcessServer.Common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class WorkerServiceInfoTest
{
	/**
	 * The database name and server of a client.cfg holding the given DB_URL line, or of none.
	 */
	private static String Database(String dbUrl) throws Exception
	{
		File directory = Files.createTempDirectory("app").toFile();
		// Namespace my.app is looked for as my/app under WEB-INF/classes.
		File namespace = new File(directory, "WEB-INF/classes/my/app");
		namespace.mkdirs();
		File clientCfg = new File(namespace, "client.cfg");
		if (dbUrl != null)
		{
			FileWriter writer = new FileWriter(clientCfg);
			writer.write("NAME=x\nDB_URL=" + dbUrl + "\n");
			writer.close();
		}
		WorkerServiceInfo info = new WorkerServiceInfo(3, 9000, "Default", 1, 1, false, "my.app", directory.getPath(),
				"web.config", true, "", true, null, null, true, new RepetitiveTaskInfo[0]);
		String result = info.get_DatabaseName() + " @ " + info.get_DatabaseServer();
		clientCfg.delete();
		return result;
	}

	@Test
	public void DatabaseNameAndServerComeFromTheUrl() throws Exception
	{
		// MySQL gives the host before the port and the name after the slash; SQL Server gives the
		// databaseName property; AS/400 has no name in the URL and reports AS/400.
		assertEquals("sales @ dbhost", Database("jdbc:mysql://dbhost:3306/sales?useSSL=false"));
		assertEquals("erp @ sqlhost", Database("jdbc:sqlserver://sqlhost:1433;databaseName=erp;user=x"));
		assertEquals("AS/400 @ ashost", Database("jdbc:as400://ashost"));
		assertEquals("(Unknown) @ (Unknown)", Database(null));
	}
}
