/*
 * Runs remotely requested tasks on a worker thread pool and drives a service lifecycle kept as a
 * number in the configuration: 3 is stopped, 0 started, 1 paused and 2 safe stop. Lifecycle calls
 * are synchronized on the instance. They open a remoting channel, publish the service and register
 * it in the knowledge base by reporting its load. A domain controller thread creates and reloads
 * the class container and unloads unused domains when signalled through auto-reset events and
 * request flags. An administrative thread wakes every 200 ms to run periodic jobs and to finish a
 * pending safe stop.
 */
package Dlya.ProcessServer.Worker.Service;

import Dlya.Pal.IO.PalFile;
import Dlya.Pal.IO.PalPath;
import Dlya.Pal.InvariantFormater;
import Dlya.Pal.PalDate;
import Dlya.Pal.PalEnvironment;
import Dlya.Pal.PalEventLogEntryType;
import Dlya.Pal.PalException;
import Dlya.Pal.PalRuntimeException;
import Dlya.Pal.Remoting.PalChannel;
import Dlya.Pal.Remoting.PalCrossDomainException;
import Dlya.Pal.Remoting.PalDomain;
import Dlya.Pal.Remoting.PalRemoteObject;
import Dlya.Pal.Sockets.PalSocketException;
import Dlya.Pal.Threading.IPalThreadStart;
import Dlya.Pal.Threading.PalAutoResetEvent;
import Dlya.Pal.Threading.PalThread;
import Dlya.Pal.Threading.PalThreadPriority;
import Dlya.Pal.Xml.PalXmlNodeType;
import Dlya.Pal.Xml.PalXmlReader;
import Dlya.ProcessServer.Common.IWorkerService;
import Dlya.ProcessServer.Common.LogMessage;
import Dlya.ProcessServer.Common.LogMessageCollection;
import Dlya.ProcessServer.Common.LogMessageType;
import Dlya.ProcessServer.Common.ProcessServerException;
import Dlya.ProcessServer.Common.WorkerServiceInfo;
import Dlya.ProcessServer.Common.WorkerServiceStatusInfo;
import Dlya.ProcessServer.Common.WorkerTask;
import Dlya.ProcessServer.Worker.Client.AbortTaskResult;
import Dlya.ProcessServer.Worker.Client.BeginTaskResult;

import java.io.File;
import java.rmi.RemoteException;
import java.util.StringTokenizer;

/**
 * The instance is both the remote object published on the channel and the owner of the thread
 * pool, the knowledge base proxy, the log and both helper threads.
 */
public class WorkerService
	extends PalRemoteObject
	implements IWorkerService
{
	/**
	 * Nothing is started here: helper threads, events and the channel are created later by Start.
	 * The service begins in state 3 and log ordinals begin at 1.
	 */
	public WorkerService(WorkerServiceInfo configuration)
		throws RemoteException
	{
		m_configuration = configuration;
		m_configuration.set_State(3);

		m_logMessages = new LogMessageCollection(4000);

		m_needReload = false;
		m_performReload = false;
		m_administrativeTasksThread = null;
		m_domainControllerThread = null;
		m_registered = false;
		m_lastStartTime = PalDate.get_MinValue();
		m_nextOrdinal = 1;
		m_channel = null;
		m_writeLogMessageSync = new Object();
		m_updateQueuedTasks = false;
		m_queuedTasks = 0;
		// MinValue makes the first GetStatusInfo call see a huge elapsed time, so it refreshes the
		// queued count at once.
		m_queuedTasksLastUpdate = PalDate.get_MinValue();

		m_knowledgeBaseProxy = new KnowledgeBaseProxy(this);
		m_serviceFacade = new WorkerServiceFacade(this);
		m_waitProcessController = new WorkerWaitProcessController(this);

		// The pool is sized from MaxThreads only here; Edit resizes it later through SetPoolSize.
		m_threadPool = new WorkerThreadPool(this, configuration.get_MaxThreads());
	}

	public int BeginTask(String userName, String workstation, int processId, int taskId, String capability, String programName, String[] arguments, boolean outputFileForSysoutOnExit)
	{
		return BeginTaskInternal(userName, workstation, processId, taskId, capability, programName, arguments, outputFileForSysoutOnExit);
	}

	/**
	 * Returns an AbortTaskResult code. Any exception is logged and turned into UnknownError, so
	 * remote callers never see it thrown.
	 */
	public int AbortTask(int processId, int taskId)
	{
		try
		{
			if (m_configuration.get_DebugMode())
			{
				WriteLogMessage(LogMessageType.Debug, "Abort request for task " + taskId + " (process: " + processId + ")");
			}

			int result = m_threadPool.AbortTask(processId, taskId);

			// InvalidTask is passed through without refreshing the load. Any other result updates
			// it, since a slot may have been freed.
			if (result != AbortTaskResult.InvalidTask)
			{
				UpdateLoadIndicator(false);
			}
			return result;
		}
		catch (Throwable e)
		{
			WriteLogMessage(LogMessageType.Error, "An error occurred aborting task " + taskId + " (process: " + processId + ").", e);
			return AbortTaskResult.UnknownError;
		}
	}

	public boolean IsTaskRunning(int processId, int taskId)
	{
		// Delegates directly to the pool, with no logging and no exception handling.
		return m_threadPool.IsTaskRunning(processId, taskId);
	}

	/**
	 * Meant to be called from inside a running task: the task is found through the calling
	 * thread's id. From any other thread the ids are 0 and 0. Checked exceptions are rethrown as
	 * unchecked PalRuntimeException.
	 */
	public void UpdateTaskDescription(String taskDescription)
	{
		int[] currentTaskIds = GetCurrentTaskId();
		int processId = currentTaskIds[0];
		int taskId = currentTaskIds[1];

		try
		{
			m_threadPool.UpdateTaskDescription(processId, taskId, taskDescription);
		}
		catch (Throwable e)
		{
			throw new PalRuntimeException(e);
		}
	}

	/**
	 * Same thread-based lookup as UpdateTaskDescription; the percentage is passed to the pool
	 * unchanged.
	 */
	public void UpdateTaskPercentage(int taskPercentage)
	{
		int[] currentTaskIds = GetCurrentTaskId();
		int processId = currentTaskIds[0];
		int taskId = currentTaskIds[1];

		try
		{
			m_threadPool.UpdateTaskPercentage(processId, taskId, taskPercentage);
		}
		catch (Throwable e)
		{
			throw new PalRuntimeException(e);
		}
	}

	/**
	 * The result comes from the wait process controller, which NotifyEndProcessInternal also feeds
	 * with end-of-process notifications. The debug lookup only labels the log line, and a
	 * non-worker thread logs an empty task name.
	 */
	public boolean WaitProcess(int processId)
	{
		if (m_configuration.get_DebugMode())
		{
			WorkerThread workerThread = m_threadPool.get_Item(PalThread.get_CurrentThreadId());
			WriteLogMessage(LogMessageType.Debug, "Waiting for process " + processId+" in task '"+(workerThread == null ? "" : workerThread.GetInvocationString())+"'.");
		}

		boolean ret;
		try {
			ret = m_waitProcessController.WaitProcess(processId);
		}
		catch (Throwable e) {
			throw new PalRuntimeException(e);
		}

		if (m_configuration.get_DebugMode())
		{
			WriteLogMessage(LogMessageType.Debug, "End of wait for process " + processId + ".");
		}

		return ret;
	}
	
	/**
	 * Returns a two-element array {processId, taskId} for the worker thread bound to the caller,
	 * or {0, 0} when the caller is not a pool thread.
	 */
	public int[] GetCurrentTaskId()
	{
		WorkerThread workerThread = m_threadPool.get_Item(PalThread.get_CurrentThreadId());
		int processId;
		int taskId;
		if (workerThread == null)
		{
			processId = 0;
			taskId = 0;
		}
		else
		{
			processId = workerThread.get_ProcessId();
			taskId = workerThread.get_TaskId();
		}
		return new int[] { processId, taskId };
	}
	
	/**
	 * The queued count is refreshed lazily. Elapsed time is measured in whole seconds. Over 60 s,
	 * it is refreshed synchronously. Over 2 s, the flag asks the administrative thread to refresh
	 * on its next 200 ms tick. Otherwise the cached value is returned. Example: 2999 ms gives 2,
	 * which is not above 2, so the cached count is used.
	 */
	public WorkerServiceStatusInfo GetStatusInfo()
	{
		PalDate now = PalDate.get_Now();
		long queuedTasksElapsed = (now.get_Time() - m_queuedTasksLastUpdate.get_Time()) / 1000;
		if (queuedTasksElapsed > 60)
		{
			UpdateQueuedTasks();
		}
		else if (queuedTasksElapsed > 2)
		{
			m_updateQueuedTasks = true;
		}
		return new WorkerServiceStatusInfo(
			m_configuration.get_Port(),
			m_configuration.get_State(), 
			m_threadPool.get_BusyThreadCount(),
			m_threadPool.get_EmptyThreadCount(),
			m_threadPool.get_FinishedTasks(),
			m_lastStartTime,
			m_queuedTasks,
			m_configuration.get_DatabaseName(),
			m_configuration.get_DatabaseServer()
		);
	}

	public void NotifyEndProcess(int processId, boolean hasErrors)
	{
		// An external notification, so timeoutNotification is false and only debug mode logs it.
		NotifyEndProcessInternal(processId, hasErrors, false);
	}

	/**
	 * Tries the wait controller up to 4 times, sleeping 400 ms after each failure, which is at
	 * most about 1.6 s. After the fourth failure it gives up without logging. Exceptions are
	 * logged and never thrown to the caller.
	 */
	public void NotifyEndProcessInternal(int processId, boolean hasErrors, boolean timeoutNotification)
	{
		int RetryMax = 4;
		int RetryTime = 400; // Milliseconds
		 
		try
		{
			if (timeoutNotification)
			{
				WriteLogMessage(LogMessageType.Information, "The notification for end of process " + processId + " not arrived. The end of process was detected lately after a timeout condition.");
			}
			else if (m_configuration.get_DebugMode())
			{
				WriteLogMessage(LogMessageType.Debug, "Notification for end of process " + processId + " arrived (hasErrors = " + hasErrors + ").");
			}

			boolean success = false;
			int tries = 0;

			// Example: if the controller returns false, false, true, the loop sleeps twice (800
			// ms) and ends on the third call.
			while (!success && tries < RetryMax)
			{
				success = m_waitProcessController.NotifyEndProcess(processId, hasErrors);

				if (!success)
				{
					PalThread.Sleep(RetryTime);
					tries++;
				}
			}
		}
		catch (Throwable e)
		{
			WriteLogMessage(LogMessageType.Error, "An error occurred notifing the end of process " + processId + ".", e);
		}
	}

	/**
	 * The private path comes either from the configuration or from the probing element of the web
	 * config file. The result always contains a "bin" token. Examples: "" becomes "bin", "lib;ext"
	 * becomes "bin;lib;ext", and "x;bin" is unchanged. Tokens are compared exactly, so "Bin" does
	 * not count.
	 */
	public String GetPrivatePath()
			throws ProcessServerException
	{
		String privatePath;
		if (m_configuration.get_PrivatePathUseWebConfig())
		{
			privatePath = "";
			boolean success = false;
			int retry = 0;
			while (!success)
			{
				String configFile;
				if (m_configuration.get_ConfigFileUseDefault())
				{
					configFile = "web.config";
				}
				else
				{
					configFile = m_configuration.get_ConfigFile();
				}

				// The config file name is resolved against the service directory.
				String file = PalPath.Combine(m_configuration.get_Directory(), configFile);

				// This check sits outside the retry try block, so a missing file fails at once
				// without any retries.
				if (!PalFile.Exists(file))
					throw new ProcessServerException("Failed to read private path from " + configFile+". File '"+file+"' doesn't exist.");

				try
				{
					PalXmlReader reader = new PalXmlReader(true, file);
					try
					{
						// The whole document is scanned, so if several probing elements exist, the
						// last one wins. A probing element without the attribute yields "".
						while (reader.Read())											
						{
							if (reader.get_NodeType() == PalXmlNodeType.Element && reader.get_Name().equals("probing"))
							{
								privatePath = reader.GetAttribute("privatePath");
								if (privatePath == null)
									privatePath = "";
							}
						}
					}
					finally
					{
						reader.Close();
					}
					success = true;
				}
				catch (Throwable e)
				{
					// A read failure is retried after 1 s. The fifth consecutive failure (retry
					// becomes 5) throws, so there are at most 5 attempts and 4 pauses.
					retry++;
					if (retry > 4)
					{
						throw new ProcessServerException("An error occurred reading '"+ configFile+"'.", e);
					}
					else
					{
						PalThread.Sleep(1000);
					}
				}
			}
		}
		else
		{
			privatePath = m_configuration.get_PrivatePath();
		}
		boolean binExists = false;
		// StringTokenizer skips empty tokens, so ";;bin;" still counts as containing bin.
		StringTokenizer st = new StringTokenizer(privatePath, ";");
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			if (token.equals("bin"))
			{
				binExists = true;
				break;
			}
		}
		if (!binExists)
		{
			if (privatePath.equals(""))
			{
				privatePath = "bin";
			}
			else
			{
				privatePath = "bin;" + privatePath;
			}
		}
		return privatePath;
	}

	public void Start()
			throws ProcessServerException, 
			       Throwable
	{
		// State 3 is stopped and 0 is started. The channel is opened before publishing. If
		// publishing or registration fails, the channel is unregistered again so the port is
		// freed, and the state stays 3. Either failure stops the threads that were started.
		synchronized(this)
		{
			if (m_configuration.get_State() != 3)
				throw new ProcessServerException("The service is not stopped.");

			// StartInternal blocks until the class container exists. If it throws, the channel is
			// never touched and the state stays 3.
			StartInternal();
			try
			{
				RegisterChannel();
			}
			catch (PalSocketException e)
			{
				StopInternal();
				throw new ProcessServerException("Failed to register the service at port " + m_configuration.get_Port() + ". The port could be in use.", e);
			}

			try
			{
				// The object is published under the name "WorkerService". RegisterInternal then
				// reports the load with evenIfNotRegistered true, which is what sets m_registered.
				m_channel.Publish(this,"WorkerService");
				RegisterInternal();
			}
			catch (Throwable e)
			{
				try
				{
					UnregisterChannel();
				}
				catch (Throwable ee)
				{}
				StopInternal();
				// The original exception is rethrown after cleanup; a failure while unregistering
				// the channel is swallowed so it cannot hide it.
				throw e;
			}
			// The state becomes 0 only after every step succeeded. GetStatusInfo reports
			// m_lastStartTime.
			m_configuration.set_State(0);
			m_lastStartTime = PalDate.get_Now();
		}
	}

	/**
	 * Pausing only removes the knowledge base registration. The channel, the pool and the helper
	 * threads keep running. Pausing when already paused does nothing, and states 2 and 3 throw.
	 */
	public void Pause()
			throws ProcessServerException, 
			       PalCrossDomainException
	{
		synchronized(this)
		{
			if (m_configuration.get_State() != 1)
			{
				if (m_configuration.get_State() != 0)
					throw new ProcessServerException("The service is not started.");

				UnregisterInternal();
				m_configuration.set_State(1);
			}
		}
	}

	public void Resume()
			throws ProcessServerException
	{
		synchronized(this)
		{
			// A service in safe stop (2) can also be resumed. The class container is recreated
			// when its references are not loaded, and the service is registered again either way.
			if (m_configuration.get_State() != 1 && m_configuration.get_State() != 2)
				throw new ProcessServerException("The service is not paused.");

			// Threads told to end after their task by a safe stop go on.
			if (m_configuration.get_State() == 2)
				m_threadPool.CancelAbortThreadsWhenTaskEnds();

			if (!m_knowledgeBaseProxy.get_ReferencesLoaded())
			{
				// StartInternal also revives the administrative thread and reapplies repetitive
				// tasks before registering.
				StartInternal();
				RegisterInternal();
			}
			else
			{
				RegisterInternal();
			}
			// The state is set to 0 only after registration succeeded, so a failure leaves the
			// previous state.
			m_configuration.set_State(0);
		}
	}

	/**
	 * Works from any non-stopped state, and does nothing when already stopped. Only state 0 is
	 * still registered, so only it unregisters. A safe stop with busy threads leaves the service
	 * in state 2. The administrative thread later calls Stop(true) again through
	 * StopServiceOnSafeStop once no thread is busy.
	 */
	public void Stop(boolean safeStop)
			throws ProcessServerException, 
			PalCrossDomainException
	{
		synchronized(this)
		{
			if (m_configuration.get_State() != 3)
			{
				if (m_configuration.get_State() == 0)
				{
					UnregisterInternal();
				}
				boolean stop;
				if (safeStop)
				{
					m_configuration.set_State(2);
					m_threadPool.AbortThreadsWhenTaskEnds();
					// With no busy thread the safe stop completes immediately, like a normal stop.
					stop = m_threadPool.get_BusyThreadCount() == 0;
				}
				else
				{
					stop = true;
				}

				if (stop)
				{
					// Threads are stopped before the channel is unregistered, and the state
					// becomes 3 last.
					StopInternal();
					UnregisterChannel();
					m_configuration.set_State(3);
				}
			}
		}
	}

	/**
	 * Applies a new configuration while keeping the current lifecycle state. A registered service
	 * is unregistered first and re-registered at the end only if it is started.
	 */
	public void Edit(WorkerServiceInfo newConfiguration)
			throws ProcessServerException, 
			       PalCrossDomainException
	{
		synchronized(this)
		{
			if (m_registered)
				UnregisterInternal();

			boolean changedDomainPaths = !m_configuration.get_Directory().equals(newConfiguration.get_Directory()) ||
							!m_configuration.get_PrivatePath().equals(newConfiguration.get_PrivatePath()) ||
							m_configuration.get_PrivatePathUseWebConfig() != newConfiguration.get_PrivatePathUseWebConfig();
			boolean changedBaseNamespace = !m_configuration.get_GxBaseNamespace().equals(newConfiguration.get_GxBaseNamespace());

			int oldPort = m_configuration.get_Port();
			boolean changedPort = oldPort != newConfiguration.get_Port();

			boolean changedMaxThreads = m_configuration.get_MaxThreads() != newConfiguration.get_MaxThreads();

			boolean changedPrivatePath = !m_configuration.get_PrivatePath().equals(newConfiguration.get_PrivatePath());
			boolean changedConfigFile = !m_configuration.get_ConfigFile().equals(newConfiguration.get_ConfigFile());

			// The state is copied before the swap, because the incoming object does not carry it
			// and all later state checks read the new object.
			newConfiguration.set_State(m_configuration.get_State());
			m_configuration = newConfiguration;

			if (changedPort)
				m_knowledgeBaseProxy.UpdateWaitServicePort(oldPort, newConfiguration.get_Port());

			if (changedMaxThreads)
			{
				int maxThreads = newConfiguration.get_MaxThreads();
				// A negative MaxThreads is clamped, so the pool never gets a negative size; for
				// example, -1 becomes 0.
				if (maxThreads < 0)
					maxThreads = 0;
				m_threadPool.SetPoolSize(maxThreads);
			}

			// Reload the class container if needed
			if (changedPort ||								
				 changedBaseNamespace ||				
				 changedDomainPaths ||					
				 changedPrivatePath ||
				 changedConfigFile)								
			{
				// Asks the reload to update the registration too. DomainControllerPerformReload
				// honours that only if the state is still 0 when the reload runs.
				SetReloadMark(true, false);
				if (m_configuration.get_State() == 0 || m_configuration.get_State() == 1)
				{
					// Waits for the reload while holding the lock. SetReloadMark only sets the
					// need flag in states 0 and 1, so other states would have nothing to reload.
					ReloadDomainIfNeeded(true);
				}
			}
			m_threadPool.SetRepetitiveTasks(newConfiguration.get_RepetitiveTasks());

			if (m_configuration.get_State() == 0)
				RegisterInternal();
		}
	}

	/**
	 * Removes the registration but does not change the lifecycle state.
	 */
	public void Unregister()
			throws ProcessServerException, 
			PalCrossDomainException
	{
		synchronized(this)
		{
			UnregisterInternal();
		}
	}

	/**
	 * Removes the registration of any port through the proxy, without taking the instance lock.
	 */
	public void UnregisterServiceAt(int port)
			throws ProcessServerException, 
			PalCrossDomainException
	{
		get_KnowledgeBaseProxy().UnregisterService(port);
	}

	/**
	 * Registration works by sending load = LoadFactor × busy threads, together with the full flag
	 * and the capabilities. Example: a factor of 0.5 with 3 busy threads sends 1.5. There are up
	 * to 3 attempts 1 s apart, then a ProcessServerException. Unless forced, this is skipped while
	 * unregistered, so timer refreshes do not register a paused service again.
	 */
	public void UpdateLoadIndicator(boolean evenIfNotRegistered)
		throws ProcessServerException
	{
		if (m_registered || evenIfNotRegistered)
		{
			double loadIndicator = m_configuration.get_LoadFactor() * m_threadPool.get_BusyThreadCount();
			boolean full = m_threadPool.get_IsFull();
			boolean success = false;
			int retry = 0;
			boolean queued=false;

			while (!success)
			{
				try
				{
					queued = m_knowledgeBaseProxy.UpdateLoadIndicator(m_configuration.get_Port(), loadIndicator, full, m_configuration.get_Capabilites());
					success = true;
				}
				catch (Throwable e)
				{
					if (retry < 2)
					{
						retry++;
						PalThread.Sleep(1000);
					}
					else
					{
						throw new ProcessServerException("An error ocurred updating load indicator.", e);
					}
				}
			}
			// m_registered is set only after a successful update, which is why RegisterInternal
			// calls this with true.
			m_registered = true;

			if (!queued)
			{
				// No queued tasks were reported, so the count is zeroed without querying.
				m_queuedTasks = 0;
			}
			else
			{
				try
				{
					// Refresh errors are ignored so the pool is still woken for the queued task.
					UpdateQueuedTasks();
				}
				catch (Throwable ignore) {}
				// A task is queued in the knowledge base; let the thread pool pick it up.
				m_threadPool.BeginTask(null, null, 0, 0, null, null, null, false);
			}
		}
	}

	/**
	 * Does nothing until the class container exists. In that case the flag and the timestamp are
	 * left unchanged, so the administrative thread and GetStatusInfo keep retrying. On error the
	 * previous count is kept.
	 */
	private void UpdateQueuedTasks()
	{
		try
		{
			if (m_knowledgeBaseProxy.get_DomainCreated())
			{
				m_updateQueuedTasks = false;
				m_queuedTasks = m_knowledgeBaseProxy.GetQueuedTaskCount(m_configuration.get_Capabilites());
				m_queuedTasksLastUpdate = PalDate.get_Now();
			}
		}
		catch (Throwable e)
		{
			// Ignore
		}
	}

	public void WriteLogMessage(int type, String message)
	{
		WriteLogMessage(type, message, null);
	}

	/**
	 * The message is stored with its ordinal even for debug messages, so the in-memory log holds
	 * everything while the event log does not.
	 */
	public void WriteLogMessage(int type, String message, Throwable e)
	{
		// The log lock keeps ordinals unique and increasing in the order messages are added. An
		// error goes to the event log as an error, and information as information. Any other
		// non-debug type throws after the message has already been stored.
		synchronized (m_writeLogMessageSync)
		{
			String sentryMessage = message;
			if (e != null)
			{
				// The exception is unwrapped first. Its detailed message is appended after a blank
				// line and an "Exception:" header.
				e = PalDomain.GetFinalException(e);
				if (e != null)
				{
					sentryMessage += PalEnvironment.get_NewLine() + PalEnvironment.get_NewLine() + "Exception:" + PalEnvironment.get_NewLine() + PalException.GetDetailedMessage(e);
				}
			}
			m_logMessages.Add(new LogMessage(m_configuration.get_Port(), m_nextOrdinal, PalDate.get_Now(), type, sentryMessage, true));
			// The ordinal is incremented inside the lock, right after the add, so no two messages
			// share one.
			m_nextOrdinal++;

			// Debug messages are not written to the event log.
			if (type != LogMessageType.Debug)
			{
				int entryType;
				switch (type)
				{
				case LogMessageType.Error:
					entryType = PalEventLogEntryType.Error;
					break;
				case LogMessageType.Information:
					entryType = PalEventLogEntryType.Information;
					break;
				default:
					throw new RuntimeException("Unknown message type");
				}
				// The event log entry is tagged with the service port, and the same text is used
				// as in the stored message.
				EventLogWriter.WriteEntry(m_configuration.get_Port(), sentryMessage, entryType, true);
			}
		}
	}

	/**
	 * Marks a reload without updating the registration. It takes effect only in states 0 or 1, and
	 * it runs at the next ReloadDomainIfNeeded, such as the next BeginTask.
	 */
	public void MarkReload()
	{
		SetReloadMark(false, false);
	}

	private void StartInternal()
			throws ProcessServerException
	{
		String basePath = m_configuration.get_Directory();
		// Example: base namespace "a.b" gives <Directory>/WEB-INF/classes/a/b, and client.cfg must
		// exist there before anything starts.
		basePath = PalPath.Combine(basePath, "WEB-INF" + File.separatorChar + "classes" + File.separatorChar + this.get_Configuration().get_GxBaseNamespace().replace('.', File.separatorChar));
		String configFile = PalPath.Combine(basePath, "client.cfg");
		if (!PalFile.Exists(configFile))
		{
			throw new ProcessServerException("Missing configuration file '"+configFile+"'.");
		}

		// Create the domain controller thread if it doesn't exist.

		if (m_domainControllerThread == null)
		{
			CreateDomainControllerThread();
		}

		// Ask the domain controller thread to create the class container.

		m_domainCreatedEvent.Reset();
		// Errors from a previous attempt are cleared, so only this attempt's failure is reported.
		m_domainCreatedErrorMessage = null;
		m_domainCreatedErrorException = null;
		m_performCreate = true;
		m_domainControllerEvent.Set();

		// Wait until the class container is created (the domain controller sets this event when class container is created or it fails creating it).
		m_domainCreatedEvent.WaitOne(); 

		// Success is judged by the proxy, not by the event, because the controller sets the event
		// after a failed creation too.
		if (!m_knowledgeBaseProxy.get_DomainCreated())
		{
			String message = "The classes container couldn't be created.";
			if (m_domainCreatedErrorMessage != null)
			{
				message += " " + m_domainCreatedErrorMessage;
			}
			throw new ProcessServerException(message, m_domainCreatedErrorException);
		}

		if (m_administrativeTasksThread == null)
		{
			CreateAdministrativeTasksThread();
		}
		
		// Repetitive tasks are applied only after the class container exists.
		m_threadPool.SetRepetitiveTasks(m_configuration.get_RepetitiveTasks());
	}

	private void CreateAdministrativeTasksThread()
	{
		// Runs at lowest priority; its periodic jobs are timed by ticks, not by priority.
		m_administrativeTasksThread = new PalThread(new AdministrativeThreadStart(this), true, PalThreadPriority.Lowest);
		m_administrativeTasksThread.Start();
	}

	/**
	 * The events are created before the thread starts, so its first WaitOne has an event to wait
	 * on. Recreating the thread, as CheckAuxiliarThreadsAreAlive does, replaces all four events
	 * and clears all pending requests.
	 */
	private void CreateDomainControllerThread()
	{
		m_domainControllerThread = new PalThread(new DomainControllerThreadStart(this), true, PalThreadPriority.BelowNormal);
		m_domainControllerEvent = new PalAutoResetEvent(false);
		m_domainCreatedEvent = new PalAutoResetEvent(false);
		m_domainReloadedIfNeededEvent = new PalAutoResetEvent(false);
		m_unloadUnusedDomainsIfNeededEvent = new PalAutoResetEvent(false);
		m_performCreate = false;
		m_performReload = false;
		m_needReload = false;
		m_domainControllerThread.Start();
	}

	/**
	 * Forces a load update even when not registered. A ProcessServerException passes through
	 * unchanged, and any other error is wrapped with a database hint.
	 */
	private void RegisterInternal()
			throws ProcessServerException
	{
		try
		{
			UpdateLoadIndicator(true);
		}
		catch (ProcessServerException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new ProcessServerException("Failed to register the service in the database. Check the configuration and make sure that the database server is running.", e);
		}
	}

	private void UnregisterInternal()
			throws ProcessServerException, 
			PalCrossDomainException
	{
		// The flag is cleared before the proxy call, so the administrative thread stops its
		// registered-only jobs even if unregistering throws.
		m_registered = false;
		get_KnowledgeBaseProxy().UnregisterService(m_configuration.get_Port());
	}

	private void StopInternal()
	{
		// Pool threads are stopped first, so no task is running during the final domain unload.
		m_threadPool.StopThreads();

		if (m_administrativeTasksThread != null && m_administrativeTasksThread.get_IsAlive())
		{
			// Forces one more controller pass. Each pass ends by unloading unused domains and
			// setting the unload event, which this waits for.
			m_domainControllerEvent.Set();
			m_unloadUnusedDomainsIfNeededEvent.WaitOne(); // Wait until the unused domains are unloaded.
		}

		if (m_administrativeTasksThread != null)
		{
			// Both helper threads are aborted and then nulled, because StartInternal and
			// CheckAuxiliarThreadsAreAlive create threads only when the field is null or the
			// thread is dead.
			m_administrativeTasksThread.Abort(true);
		}
		if (m_domainControllerThread != null)
		{
			m_domainControllerThread.Abort(true);
		}
		// A later Start creates both threads again.
		m_administrativeTasksThread = null;
		m_domainControllerThread = null;
	}

	/**
	 * Returns Ok when the task started, ServiceFull when the pool is full and the task must be
	 * queued, and UnknownError on any error.
	 */
	private int BeginTaskInternal(String userName, String workstation, int processId, int taskId, String capability, String programName, String[] arguments, boolean outputFileForSysoutOnExit)
	{
		try
		{
			if (m_configuration.get_DebugMode())
			{
				WriteLogMessage(LogMessageType.Debug, "Begin task request: " + WorkerTask.GetInvocationString(processId, taskId, userName, programName, arguments)+".");
			}

			// A pending class container reload finishes before the task is handed to the pool, so
			// the task uses the reloaded classes.
			ReloadDomainIfNeeded(true);

			// False means the pool had no free thread. The caller receives ServiceFull and is
			// expected to queue the task.
			if (m_threadPool.BeginTask(userName, workstation, processId, taskId, capability, programName, arguments, outputFileForSysoutOnExit))
			{
				return BeginTaskResult.Ok;
			}
			else
			{
				if (m_configuration.get_DebugMode())
				{
					WriteLogMessage(LogMessageType.Debug, "A begin task request was received and the service is full. The task must be queued.");
				}
				return BeginTaskResult.ServiceFull;
			}
		}
		catch (Throwable e)
		{
			WriteLogMessage(LogMessageType.Error, "An error occurred beginning task " + WorkerTask.GetInvocationString(processId, taskId, userName, programName, arguments)+".", e);
			return BeginTaskResult.UnknownError;
		}
	}

	/**
	 * Runs under the instance lock, so lifecycle calls wait while a reload is being awaited. It
	 * first revives dead helper threads, so the signal has a thread to receive it. With wait
	 * false, it signals and returns at once.
	 */
	public void ReloadDomainIfNeeded(boolean wait)
	{
		synchronized(this)
		{
			CheckAuxiliarThreadsAreAlive();
			if (m_needReload)
			{
				m_domainReloadedIfNeededEvent.Reset();
				m_performReload = true;
				m_domainControllerEvent.Set();
				if (wait)
					m_domainReloadedIfNeededEvent.WaitOne();
			}
		}
	}

	// --------------------------- DOMAIN CONTROLLER THREAD

	private class DomainControllerThreadStart
		implements IPalThreadStart
	{
		public DomainControllerThreadStart(WorkerService processServer)
		{
			m_processServer = processServer;
		}

		public void ThreadStart()
		{
			m_processServer.DomainControllerThreadMain();
		}
		WorkerService m_processServer;
	}

	/**
	 * Each wake handles create, then reload, then unload, in that order. Because the event is
	 * auto-reset, several Set calls made before one wake produce a single pass, and the flags
	 * carry the separate requests. A non-abort exception ends the thread after logging.
	 * CheckAuxiliarThreadsAreAlive starts a new one on the next reload check.
	 */
	private void DomainControllerThreadMain()
	{
		try
		{
			while (!PalThread.MustAbort())
			{
				m_domainControllerEvent.WaitOne();

				if (m_performCreate)
				{
					// The flag is cleared before the work, so a request raised during creation
					// sets it again and is handled on a later wake.
					m_performCreate = false;
					DomainControllerPerformCreate();
					m_domainCreatedEvent.Set();
				}

				if (m_performReload)
				{
					m_performReload = false;
					// If the need flag was already cleared, no reload runs, but the event below is
					// still set so waiters are released.
					if (m_needReload)
					{
						m_needReload = false;
						DomainControllerPerformReload();
					}
					m_domainReloadedIfNeededEvent.Set();
				}

				if (m_performCreate || m_configFileChanged)
				{
					// Delete the database name attribute (for the case it was changed in the configuration file)
					m_configuration.set_DatabaseName(null);
					m_configFileChanged = false;
				}

				DomainControllerPerformUnloadUnusedDomains();
				// Set after every pass, not only after real unloads; StopInternal relies on this
				// to know a pass has finished.
				m_unloadUnusedDomainsIfNeededEvent.Set();
			}
		}
		catch (Throwable e)
		{
			if (!PalThread.IsAbortException(e))
			{
				WriteLogMessage(LogMessageType.Error, "An unexpected error occurred in the domain controller thread.", e);
			}
		}
	}

	/**
	 * Errors are stored in fields that StartInternal reads after m_domainCreatedEvent. A
	 * ProcessServerException keeps its message and cause, and other errors keep only a detailed
	 * message. An abort is rethrown so the loop ends.
	 */
	private void DomainControllerPerformCreate()
	{
		try
		{
			m_knowledgeBaseProxy.CreateKnowledgeBaseDomain(false, true);
		}
		catch (ProcessServerException e)
		{
			m_domainCreatedErrorMessage = e.getMessage();
			m_domainCreatedErrorException = e;
		}
		catch (Throwable e)
		{
			if (PalThread.IsAbortException(e))
				throw new PalRuntimeException("Thread aborted", e);
			else
				m_domainCreatedErrorMessage = "Internal error: " + PalException.GetDetailedMessage(e);
		}
	}

	/**
	 * On failure a started service drops to paused and is marked unregistered, so the
	 * administrative thread stops refreshing its load until it is resumed. The registration option
	 * is cleared only on success, so it carries over to the next attempt.
	 */
	private void DomainControllerPerformReload()
	{
		try
		{
			m_needReload = false;
			m_knowledgeBaseProxy.CreateKnowledgeBaseDomain(m_reloadUpdateServiceRegistration && m_configuration.get_State() == 0, true);
			m_reloadUpdateServiceRegistration = false;
		}
		catch (Throwable e)
		{
			if (PalThread.IsAbortException(e))
				throw new PalRuntimeException("Thread aborted", e);
			else
			{
				if (m_configuration.get_State() == 0)
				{
					m_configuration.set_State(1);
				}
				m_registered = false;
				WriteLogMessage(LogMessageType.Error, "An error occurred reloading the class container.", e);
			}
		}
	}

	/**
	 * Unloads only when the proxy reports domains to unload. Errors other than abort are logged
	 * and the controller loop continues.
	 */
	private void DomainControllerPerformUnloadUnusedDomains()
	{
		try
		{
			if (m_knowledgeBaseProxy.get_HasDomainsToUnload())
			{
				m_knowledgeBaseProxy.UnloadUnusedDomains();
			}
		}
		catch (Throwable e)
		{
			if (PalThread.IsAbortException(e))
				throw new PalRuntimeException("Thread aborted", e);
			else
				WriteLogMessage(LogMessageType.Error, "An error occurred unloading unused domains.", e);
		}
	}

	// --------------------------- END DOMAIN CONTROLLER THREAD

	private void CheckAuxiliarThreadsAreAlive()
	{
		// A null or dead domain controller thread is replaced and the restart is logged. The same
		// check is made for the administrative thread below.
		if (m_domainControllerThread == null || !m_domainControllerThread.get_IsAlive())
		{
			CreateDomainControllerThread();
			WriteLogMessage(LogMessageType.Information, "Thread 'DomainController' was dead. It was restarted.");
		}

		if (m_administrativeTasksThread == null || !m_administrativeTasksThread.get_IsAlive())
		{
			CreateAdministrativeTasksThread();
			WriteLogMessage(LogMessageType.Information, "Thread 'AdministrativeTasks' was dead. It was restarted.");
		}
	}

	private void RegisterChannel()
		throws PalSocketException
	{
		// The channel is created only once and then reused across stop and start; it is registered
		// at each start.
		if (m_channel == null)
		{
			// Example: port 8080 gives the channel name "ServiceChannel_8080".
			String channelName = "ServiceChannel_" + InvariantFormater.ToString(m_configuration.get_Port());
			m_channel = new PalChannel(channelName, m_configuration.get_Port());
		}
		m_channel.Register();
	}

	private void UnregisterChannel()
	{
		if (m_channel != null)
		{
			// Does nothing if no channel was ever created, as after a failed first start.
			m_channel.Unregister();
		}
	}

	/**
	 * Ticks every 200 ms. A job runs when ticks × 200 is a multiple of its period: task data every
	 * 50 ticks, the unload signal every 50, the load refresh every 300 and the revival every 5.
	 * Example: at tick 300, 60000 is divisible by 10000, 60000 and 1000, so all four run. The
	 * product is computed in double so large tick counts cannot overflow int.
	 */
	private void AdministrativeTasksThreadMain()
	{
		int SaveTaskDataTime = 10000; // 10 seconds
		int UnloadUnusedDomainsTime = 10000; // 10 seconds
		int UpdateRegistrationTime = 60000; // 1 minute
		int ReviveDeadRepetitiveThreadsTime = 1000; // 1 second
		int SleepTime = 200;

		try
		{
			int administrativeTasksTicks = 0;
			PalThread stopServiceThread = null;
			
			while (!PalThread.MustAbort())
			{
				PalThread.Sleep(SleepTime);

				administrativeTasksTicks++;
				if (administrativeTasksTicks == Integer.MAX_VALUE)
				{
					// The counter restarts at 0 before it can overflow.
					administrativeTasksTicks = 0;
				}

				try
				{
					// Each job has its own try block, so a failure is logged and the other jobs
					// still run on that tick. An abort is rethrown to end the loop.
					if (m_registered && (administrativeTasksTicks * (double)SleepTime % SaveTaskDataTime) == 0)
					{
						SaveTasksData();
					}
				}
				catch (Throwable e)
				{
					if (PalThread.IsAbortException(e))
						throw new PalRuntimeException("Thread aborted", e);
					else
						WriteLogMessage(LogMessageType.Error, "An error occurred saving the task data.", e);
				}

				try
				{
					if (m_knowledgeBaseProxy.get_HasDomainsToUnload() && (administrativeTasksTicks * (double)SleepTime % UnloadUnusedDomainsTime) == 0)
					{
						// This only wakes the domain controller; the unloading runs on that
						// thread.
						m_domainControllerEvent.Set();
					}
				}
				catch (Throwable e)
				{
					if (PalThread.IsAbortException(e))
						throw new PalRuntimeException("Thread aborted", e);
					else
						WriteLogMessage(LogMessageType.Error, "An error occurred setting event to unload unused domains.", e);
				}

				try
				{
					if (m_registered && (administrativeTasksTicks * (double)SleepTime % UpdateRegistrationTime) == 0)
					{
						UpdateLoadIndicator(false);
					}
				}
				catch (Throwable e)
				{
					if (PalThread.IsAbortException(e))
						throw new PalRuntimeException("Thread aborted", e);
					else
						WriteLogMessage(LogMessageType.Error, "An error occurred updating the registration of the service.", e);
				}

				try
				{
					if (m_registered && (administrativeTasksTicks * (double)SleepTime % ReviveDeadRepetitiveThreadsTime) == 0)
					{
						m_threadPool.ReviveDeadRepetitiveThreads();
					}
				}
				catch (Throwable e)
				{
					if (PalThread.IsAbortException(e))
						throw new PalRuntimeException("Thread aborted", e);
					else
						WriteLogMessage(LogMessageType.Error, "An error occurred reviving dead repetitive task threads.", e);
				}

				try
				{
					// Only one stop thread runs at a time; another is started when the last one
					// ended and the service is still in safe stop.
					if (m_threadPool.get_BusyThreadCount() == 0 && get_Configuration().get_State() == 2 && (stopServiceThread == null || !stopServiceThread.get_IsAlive()))
					{
						stopServiceThread = new PalThread(new StopServiceOnSafeStopThreadStart(this), true, PalThreadPriority.BelowNormal);
						stopServiceThread.Start();
					}
				}
				catch (Throwable e)
				{
					if (PalThread.IsAbortException(e))
						throw new PalRuntimeException("Thread aborted", e);
					else
						WriteLogMessage(LogMessageType.Error, "An error occurred stoping the server after no more busy threads.", e);
				}
				
				try
				{
					if (m_updateQueuedTasks)
					{
						// Picks up the refresh that GetStatusInfo requested by setting the flag.
						UpdateQueuedTasks();
					}
				}
				catch (Throwable e)
				{
					if (PalThread.IsAbortException(e))
						throw new PalRuntimeException("Thread aborted", e);
					else
						WriteLogMessage(LogMessageType.Error, "An error occurred updated queued task count.", e);
				}
			}
		}
		catch (Throwable e)
		{
			if (!PalThread.IsAbortException(e))
			{
				WriteLogMessage(LogMessageType.Error, "An unexpected error occurred in the administrative thread.", e);
			}
		}
	}

	/**
	 * Adapts the thread start callback to AdministrativeTasksThreadMain on the owning service.
	 */
	private class AdministrativeThreadStart
		implements IPalThreadStart
	{
		public AdministrativeThreadStart(WorkerService processServer)
		{
			m_processServer = processServer;
		}

		public void ThreadStart()
		{
			m_processServer.AdministrativeTasksThreadMain();
		}
		WorkerService m_processServer;
	}

	/**
	 * Adapts the thread start callback to StopServiceOnSafeStop.
	 */
	private class StopServiceOnSafeStopThreadStart
		implements IPalThreadStart
	{
		public StopServiceOnSafeStopThreadStart(WorkerService processServer)
		{
			m_processServer = processServer;
		}

		public void ThreadStart()
		{
			m_processServer.StopServiceOnSafeStop();
		}
		WorkerService m_processServer;
	}

	/**
	 * Stop(true) stops only if no thread is busy, so success is logged only when the state
	 * actually reached 3. Errors are logged, not thrown.
	 */
	private void StopServiceOnSafeStop()
	{
		try
		{
			Stop(true);
			if (get_Configuration().get_State() == 3)
			{
				WriteLogMessage(LogMessageType.Information, "All tasks have finished, the service was stopped.");
			}
		}
		catch (Throwable e)
		{
			WriteLogMessage(LogMessageType.Error, "An error occurred stopping the service "+get_Configuration().get_Port()+".", e);
		}
	}

	private void SaveTasksData()
	{
		m_threadPool.SaveTasksData();
	}

	/**
	 * The need flag and the registration option are set only in states 0 and 1; stopped or
	 * safe-stopping services ignore reload requests. The config file flag is overwritten in every
	 * state, so MarkReload clears it.
	 */
	private void SetReloadMark(boolean updateServiceRegistration, boolean configFileChanged)
	{
		if (m_configuration.get_State() == 0 || m_configuration.get_State() == 1)
		{
			m_needReload = true;
			m_reloadUpdateServiceRegistration = updateServiceRegistration;
		}
		m_configFileChanged = configFileChanged;
	}

	/**
	 * Details of the last failed container creation. The domain controller writes them, and
	 * StartInternal reads them after m_domainCreatedEvent.
	 */
	private Throwable m_domainCreatedErrorException;
	private String m_domainCreatedErrorMessage;
	/**
	 * Wakes the domain controller; the request flags below say what to do.
	 */
	private PalAutoResetEvent m_domainControllerEvent;
	private PalAutoResetEvent m_domainReloadedIfNeededEvent;
	/**
	 * Set at the end of every controller pass; StopInternal waits on it.
	 */
	private PalAutoResetEvent m_unloadUnusedDomainsIfNeededEvent;
	private PalAutoResetEvent m_domainCreatedEvent;
	private KnowledgeBaseProxy m_knowledgeBaseProxy;
	private WorkerServiceFacade m_serviceFacade;
	/**
	 * Volatile because Edit replaces it while the helper threads read it.
	 */
	private volatile WorkerServiceInfo m_configuration;
	private LogMessageCollection m_logMessages;
	private WorkerWaitProcessController m_waitProcessController;
	private WorkerThreadPool m_threadPool;
	private boolean m_reloadUpdateServiceRegistration;
	/**
	 * Volatile because the administrative thread reads it. It becomes true only after a successful
	 * load update and false on unregister or failed reload.
	 */
	private volatile boolean m_registered;
	private Object m_writeLogMessageSync;
	private PalDate m_lastStartTime;
	private PalDate m_queuedTasksLastUpdate;
	/**
	 * Set by GetStatusInfo and cleared by UpdateQueuedTasks once the count is refetched.
	 */
	private boolean m_updateQueuedTasks;
	private int m_queuedTasks;
	/**
	 * Request flags set under the instance lock and consumed by the domain controller thread.
	 */
	private boolean m_needReload;
	private boolean m_performReload;
	private boolean m_performCreate;
	private boolean m_configFileChanged;
	private PalThread m_administrativeTasksThread;
	private PalThread m_domainControllerThread;
	/**
	 * The ordinal of the next log message; it is only changed under m_writeLogMessageSync.
	 */
	private long m_nextOrdinal;
	private PalChannel m_channel;

	private static final long serialVersionUID = 0;

	public final WorkerServiceInfo get_Configuration()
	{
		return m_configuration;
	}

	public final LogMessageCollection get_LogMessages()
	{
		return m_logMessages;
	}

	/**
	 * MinValue until the first successful Start.
	 */
	public final PalDate get_LastStartTime()
	{
		return m_lastStartTime;
	}

	public final KnowledgeBaseProxy get_KnowledgeBaseProxy()
	{
		return m_knowledgeBaseProxy;
	}

	public final WorkerServiceFacade get_ServiceFacade()
	{
		return m_serviceFacade;
	}

}
