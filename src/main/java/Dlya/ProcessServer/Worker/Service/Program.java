package Dlya.ProcessServer.Worker.Service;

import Dlya.Pal.PalEnvironment;
import Dlya.Pal.PalEventLogEntryType;
import Dlya.Pal.PalException;
import Dlya.Pal.Xml.PalXmlNodeType;
import Dlya.Pal.Xml.PalXmlReader;
import Dlya.ProcessServer.Common.ConfigurationInstance;
import Dlya.ProcessServer.Common.ConfigurationRepetitiveTask;
import Dlya.ProcessServer.Common.RepetitiveTaskInfo;
import Dlya.ProcessServer.Common.WorkerServiceInfo;

import java.util.Vector;

/**
 * Starts the worker services of a settings file: one WorkerManager for each copy of each
 * "instance" element, on the ports port to port + copies - 1.
 */
public class Program
{
	/**
	 * Every manager started by any Start call, kept so the shutdown hook can stop them all.
	 */
	private static Vector managers = new Vector();

	public static void main(String[] args) throws Exception
	{
		// Registered before Start, so services that started before a later failure in the settings
		// file are still stopped.
		Runtime.getRuntime().addShutdownHook(new Thread(new StopManagers()));
		// The settings file path is required; with no argument this throws
		// ArrayIndexOutOfBoundsException.
		Start(args[0]);
	}

	/**
	 * Returns the managers of the services that started.
	 */
	public static Vector Start(String settingsFile) throws Exception
	{
		// Only this call's managers; the static list keeps those of every call.
		Vector started = new Vector();
		PalXmlReader reader = new PalXmlReader(true, settingsFile);
		try
		{
			reader.Read();
			while (!reader.get_EOF())
			{
				// ReadXml leaves the reader past the instance, so the node it stops on is looked at
				// before reading on.
				if (reader.get_NodeType() == PalXmlNodeType.Element && reader.get_Name().equals("instance"))
					StartInstance(ConfigurationInstance.ReadXml(reader), started);
				else
					reader.Read();
			}
		}
		finally
		{
			// If reading throws, services already started keep running and stay in the static
			// list, though none are returned.
			reader.Close();
		}
		return started;
	}

	/**
	 * A copy that can't start is logged, and the others still start.
	 */
	private static void StartInstance(ConfigurationInstance instance, Vector started)
	{
		ConfigurationRepetitiveTask[] tasks = instance.get_RepetitiveTasks();
		// No repetitive tasks is the same as an empty list.
		if (tasks == null)
			tasks = new ConfigurationRepetitiveTask[0];
		// Copies of zero or less start nothing.
		for (int i = 0; i < instance.get_Copies(); i++)
		{
			// For example, port 9411 with copies 2 gives services on 9411 and 9412.
			int port = instance.get_Port() + i;
			try
			{
				RepetitiveTaskInfo[] repetitiveTasks = new RepetitiveTaskInfo[tasks.length];
				for (int j = 0; j < tasks.length; j++)
				{
					ConfigurationRepetitiveTask task = tasks[j];
					repetitiveTasks[j] = new RepetitiveTaskInfo(task.get_Enabled(), task.get_ObjectName(),
							RepetitiveTaskInfo.ParametersFromString(task.get_Parameters()), task.get_DelayAfterInvoke(),
							task.get_DelayAfterError(), task.get_DelayAfterConsecutiveErrors(), task.get_ConsecutiveErrors());
				}
				WorkerServiceInfo info = new WorkerServiceInfo(3, port, instance.get_Capabilities(), instance.get_MaxThreads(),
						instance.get_LoadFactor(), instance.get_DebugMode(), instance.get_Namespace(), instance.get_Directory(),
						instance.get_ConfigFile(), instance.get_ConfigFileUseDefault(), instance.get_PrivatePath(),
						instance.get_PrivatePathUseWebConfig(), null, null, true, repetitiveTasks);
				WorkerManager manager = new WorkerManager(info);
				manager.Start();
				// Added only once Start returned, so the hook never stops a service that failed to
				// start.
				managers.addElement(manager);
				started.addElement(manager);
			}
			catch (Throwable e)
			{
				EventLogWriter.WriteEntry(port, "The service couldn't be started." + PalEnvironment.get_NewLine()
						+ PalEnvironment.get_NewLine() + PalException.GetDetailedMessage(e), PalEventLogEntryType.Error, true);
			}
		}
	}

	/**
	 * Stops the started services, so they unregister from the knowledge base.
	 */
	private static class StopManagers implements Runnable
	{
		/**
		 * A failing Stop is ignored, so the remaining services are still stopped.
		 */
		public void run()
		{
			for (int i = 0; i < managers.size(); i++)
			{
				try
				{
					((WorkerManager)managers.elementAt(i)).Stop(false);
				}
				catch (Throwable e)
				{
				}
			}
		}
	}
}
