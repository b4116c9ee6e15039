/*
 * Checks GetPrivatePath on a temporary directory whose web.config probes lib;ext. bin is put first
 * unless the given path already holds it, and asking for web.config once the file is gone throws
 * ProcessServerException.
 */
package Dlya.ProcessServer.Worker.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import Dlya.ProcessServer.Common.ProcessServerException;
import Dlya.ProcessServer.Common.RepetitiveTaskInfo;
import Dlya.ProcessServer.Common.WorkerServiceInfo;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;

import org.junit.Test;

public class PrivatePathTest
{
	/**
	 * Builds a WorkerService only to ask for its path, then forcibly unexports the RMI object in a
	 * finally, so this happens even when GetPrivatePath throws.
	 */
	private static String PrivatePath(String directory, String privatePath, boolean useWebConfig) throws Exception
	{
		WorkerService service = new WorkerService(new WorkerServiceInfo(3, 9000, "Default", 1, 1, false, "app", directory,
				"web.config", true, privatePath, useWebConfig, null, null, true, new RepetitiveTaskInfo[0]));
		try
		{
			return service.GetPrivatePath();
		}
		finally
		{
			UnicastRemoteObject.unexportObject(service, true);
		}
	}

	@Test
	public void PrivatePathAlwaysHoldsBin() throws Exception
	{
		File directory = Files.createTempDirectory("web").toFile();
		FileWriter writer = new FileWriter(new File(directory, "web.config"));
		writer.write("<configuration><runtime><assemblyBinding xmlns=\"urn:schemas-microsoft-com:asm.v1\">"
				+ "<probing privatePath=\"lib;ext\"/></assemblyBinding></runtime></configuration>");
		writer.close();
		assertEquals("bin;lib;ext", PrivatePath(directory.getPath(), "", true));
		// A path that already holds bin is returned as given.
		assertEquals("lib;bin", PrivatePath(directory.getPath(), "lib;bin", false));
		// With no path and web.config not used, bin alone remains.
		assertEquals("bin", PrivatePath(directory.getPath(), "", false));
		new File(directory, "web.config").delete();
		try
		{
			PrivatePath(directory.getPath(), "", true);
			fail("No web.config was taken.");
		}
		catch (ProcessServerException expected)
		{
		}
	}
}
