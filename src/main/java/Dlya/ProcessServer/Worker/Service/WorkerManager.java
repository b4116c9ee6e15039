/*
 * Manages one worker service on a port as a remote object: it holds the configured
 * WorkerServiceInfo and creates a WorkerService only when Start is called. While no service
 * exists, status, info and message queries fall back to the stored configuration or to empty
 * defaults; otherwise they defer to the live service. Start needs no service or one whose
 * configuration state is 3. Pause, Resume and Stop need the opposite. The configuration can also
 * be turned into a ConfigurationInstance and its XML text.
 */
package Dlya.ProcessServer.Worker.Service;

import Dlya.Pal.PalDate;
import Dlya.Pal.Remoting.PalCrossDomainException;
import Dlya.Pal.Remoting.PalRemoteObject;
import Dlya.Pal.Xml.PalXmlException;
import Dlya.ProcessServer.Common.ConfigurationInstance;
import Dlya.ProcessServer.Common.ConfigurationRepetitiveTask;
import Dlya.ProcessServer.Common.IWorkerManager;
import Dlya.ProcessServer.Common.IWorkerService;
import Dlya.ProcessServer.Common.LogMessage;
import Dlya.ProcessServer.Common.LogMessagesResult;
import Dlya.ProcessServer.Common.ProcessServerException;
import Dlya.ProcessServer.Common.RepetitiveTaskInfo;
import Dlya.ProcessServer.Common.WorkerServiceInfo;
import Dlya.ProcessServer.Common.WorkerServiceStatusInfo;

import java.rmi.RemoteException;

public class WorkerManager extends PalRemoteObject implements IWorkerManager
{
	private static final long serialVersionUID = 0;

	/**
	 * Null until the first Start and kept after that, so the other methods read its configuration
	 * state, where 3 means shut down, to tell whether it is running.
	 */
	private WorkerService		service;
	/**
	 * Configuration used to build each new service on Start and returned by queries while no
	 * service exists; Edit replaces it.
	 */
	private WorkerServiceInfo	serviceInfo;

	public WorkerManager(WorkerServiceInfo info) throws RemoteException
	{
		serviceInfo = info;
		service = null;
	}

	public WorkerServiceStatusInfo GetStatusInfo() throws ProcessServerException, PalCrossDomainException
	{
		if (service == null)
		{
			// State 3: the service is shut down
			return new WorkerServiceStatusInfo(serviceInfo.get_Port(), 3, 0, 0, 0,
					PalDate.get_MinValue(), 0, serviceInfo.get_DatabaseName(), serviceInfo.get_DatabaseServer());
		}
		else
		{
			return service.GetStatusInfo();
		}
	}

	public WorkerServiceInfo GetServiceInfo()
	{
		// Before any Start this returns the stored object itself, not a copy.
		if (service == null)
			return serviceInfo;
		else
		{
			WorkerServiceInfo info = service.get_Configuration();
			// Copies the live configuration field by field, passing false in the argument just
			// before the repetitive tasks.
			return new WorkerServiceInfo(info.get_State(), info.get_Port(), info.get_Capabilites(),
					info.get_MaxThreads(), info.get_LoadFactor(), info.get_DebugMode(), info.get_GxBaseNamespace(),
					info.get_Directory(), info.get_ConfigFile(), info.get_ConfigFileUseDefault(), info.get_PrivatePath(),
					info.get_PrivatePathUseWebConfig(), info.get_DatabaseName(), info.get_DatabaseServer(),
					false,
					info.get_RepetitiveTasks());
		}
	}

	public ConfigurationInstance GetConfigurationInstance()
	{
		// Always built from the stored configuration, never from the running service's one.
		return GetConfigurationInstanceInternal(serviceInfo);
	}

	public String GetConfigurationInstanceString(WorkerServiceInfo currentServiceInfo) throws PalXmlException
	{
		// A null argument means the stored configuration is rendered.
		if (currentServiceInfo == null)
			currentServiceInfo = serviceInfo;
		ConfigurationInstance gx = GetConfigurationInstanceInternal(currentServiceInfo);
		return gx.ConvertToXml();
	}

	public LogMessagesResult GetMessages(long fromOrdinal, PalDate creationDate, PalDate ignoreTo)
	{
		// Without a service the result is an empty message array stamped with the minimum date.
		if (service == null)
			return new LogMessagesResult(PalDate.get_MinValue(), LogMessage.get_EmptyMessageArray());
		else
			return new LogMessagesResult(service.get_LogMessages().get_CreationDate(),
					service.get_LogMessages().ToArray(fromOrdinal, creationDate, ignoreTo));
	}

	public void Start() throws ProcessServerException, Throwable
	{
		// A service in state 3 is replaced by a new one built from the current serviceInfo, so a
		// configuration set by Edit while stopped applies on the next Start.
		if (service == null || service.get_Configuration().get_State() == 3)
		{
			service = new WorkerService(serviceInfo);
			service.Start();
		}
		else
			throw new ProcessServerException("The service at port " + serviceInfo.get_Port() + " was already started in the server.");
	}

	public void Edit(WorkerServiceInfo newConfiguration, String user) throws ProcessServerException, PalCrossDomainException
	{
		// A running service gets the new configuration at once; it is stored in every case so a
		// later Start uses it.
		if (service != null)
			service.Edit(newConfiguration);
		serviceInfo = newConfiguration;
	}

	public void Pause() throws ProcessServerException, PalCrossDomainException
	{
		// Same guard as in Resume and Stop: no service, or state 3, counts as not started.
		if (service == null || service.get_Configuration().get_State() == 3)
			throw new ProcessServerException("The service at port " + serviceInfo.get_Port() + " is not started in the server.");
		service.Pause();
	}

	public void Resume() throws ProcessServerException
	{
		if (service == null || service.get_Configuration().get_State() == 3)
			throw new ProcessServerException("The service at port " + serviceInfo.get_Port() + " is not started in the server.");
		service.Resume();
	}

	public void Stop(boolean safeStop) throws ProcessServerException, PalCrossDomainException
	{
		if (service == null || service.get_Configuration().get_State() == 3)
			throw new ProcessServerException("The service at port " + serviceInfo.get_Port() + " is not started in the server.");
		// The safeStop flag is passed through unchanged to the service.
		service.Stop(safeStop);
	}

	private ConfigurationInstance GetConfigurationInstanceInternal(WorkerServiceInfo currentServiceInfo)
	{
		ConfigurationInstance gx = new ConfigurationInstance();

		// Every instance produced here describes a single copy.
		gx.set_Copies(1);
		gx.set_Port(currentServiceInfo.get_Port());
		gx.set_Capabilities(currentServiceInfo.get_Capabilites());
		gx.set_LoadFactor(currentServiceInfo.get_LoadFactor());
		gx.set_MaxThreads(currentServiceInfo.get_MaxThreads());
		gx.set_DebugMode(currentServiceInfo.get_DebugMode());
		gx.set_Namespace(currentServiceInfo.get_GxBaseNamespace());
		gx.set_Directory(currentServiceInfo.get_Directory());
		gx.set_ConfigFile(currentServiceInfo.get_ConfigFile());
		gx.set_ConfigFileUseDefault(currentServiceInfo.get_ConfigFileUseDefault());
		gx.set_PrivatePath(currentServiceInfo.get_PrivatePath());
		gx.set_PrivatePathUseWebConfig(currentServiceInfo.get_PrivatePathUseWebConfig());

		RepetitiveTaskInfo[] tasks = currentServiceInfo.get_RepetitiveTasks();
		// One ConfigurationRepetitiveTask per task, in the same order; an empty task array gives
		// an empty result, and a null array throws NullPointerException here.
		ConfigurationRepetitiveTask[] newTasks = new ConfigurationRepetitiveTask[tasks.length];
		for (int i = 0; i < tasks.length; i++)
		{
			RepetitiveTaskInfo task = tasks[i];
			ConfigurationRepetitiveTask newTask = new ConfigurationRepetitiveTask();
			newTask.set_Enabled(task.get_Enabled());
			newTask.set_ObjectName(task.get_ObjectName());

			// The structured parameters are flattened into one string for the configuration form.
			String parameters = RepetitiveTaskInfo.ParametersToString(task.get_Parameters());
			newTask.set_Parameters(parameters);

			newTask.set_DelayAfterInvoke(task.get_DelayAfterInvoke());
			newTask.set_DelayAfterError(task.get_DelayAfterError());
			newTask.set_DelayAfterConsecutiveErrors(task.get_DelayAfterConsecutiveErrors());
			newTask.set_ConsecutiveErrors(task.get_ConsecutiveErrors());
			newTasks[i] = newTask;
		}
		gx.set_RepetitiveTasks(newTasks);

		return gx;
	}

	final public IWorkerService get_Service()
	{
		// Returns null before the first Start.
		return service;
	}

	final public int get_ServicePort()
	{
		return serviceInfo.get_Port();
	}
}
