/*
 * Loads a knowledge base facade into its own PalDomain and forwards calls to it.
 * CreateKnowledgeBaseDomain releases any current domain without forcing, builds a new one, creates
 * the facade and a service proxy inside it, attaches it to the DomainController and can refresh
 * the service registration. Each forwarding method wraps its facade call in BeginTask and EndTask,
 * so a domain released without forcing is not unloaded while that call runs. It rethrows
 * ProcessServerException and PalCrossDomainException unchanged and wraps anything else in
 * PalRuntimeException. The facade reference is guarded by this object's monitor and is null after
 * UnloadKnowledgeBaseDomain.
 */
package Dlya.ProcessServer.Worker.Service;

import Dlya.Pal.IO.PalDirectory;
import Dlya.Pal.IO.PalPath;
import Dlya.Pal.InvariantFormater;
import Dlya.Pal.PalRuntimeException;
import Dlya.Pal.Remoting.PalCrossDomainException;
import Dlya.Pal.Remoting.PalDomain;
import Dlya.ProcessServer.Common.IKnowledgeBaseFacade;
import Dlya.ProcessServer.Common.IServiceProxy;
import Dlya.ProcessServer.Common.LogMessageType;
import Dlya.ProcessServer.Common.ProcessServerException;
import Dlya.ProcessServer.Common.RegisterWaitProcessResult;
import Dlya.ProcessServer.Common.WorkerTask;

/**
 * Acceso a la fachada de la base de conocimiento cargada en un dominio
 * separado. Cada llamada se registra como tarea del dominio actual.
 */
public class KnowledgeBaseProxy
{
	private DomainController domainController;
	private WorkerService service;
	private IKnowledgeBaseFacade facade;
	private boolean domainCreated;

	/**
	 * Classes resolved once by name and shared by all instances; only the objects built from them
	 * are created per domain.
	 */
	static Class facadeClassCache;
	static Class serviceProxyClassCache;

	public KnowledgeBaseProxy(WorkerService service)
	{
		this.service = service;
		this.domainController = new DomainController(service);
	}

	public void CreateKnowledgeBaseDomain(boolean updateServiceRegistration, boolean checkStateToUpdate) throws Throwable
	{
		// -1 means there is no old registration to drop; the port is captured only when updating
		// registration over an existing domain, so a port change can be detected afterwards.
		int oldPort = -1;
		if (updateServiceRegistration && this.domainController.get_CurrentDomain() != null)
		{
			oldPort = service.get_Configuration().get_Port();
		}

		//Crear de nuevo dominio.
		synchronized(this)
		{
			// Locks are taken in the order proxy, then controller; UnloadKnowledgeBaseDomain
			// follows the same order.
			synchronized(this.domainController.get_SyncRoot())
			{
				if (this.domainController.get_CurrentDomain() != null)
				{
					// Passing false queues the old domain while tasks still run on it, so
					// in-flight calls finish against it.
					this.domainController.ReleaseDomain(false);
				}
	
				PalDomain knowledgeBaseDomain = null;
				int domainId = domainController.GetNewDomainId();
				try
				{
					String cachePath = PalPath.Combine(service.get_Configuration().get_Directory(), "cache");
					if (!PalDirectory.Exists(cachePath))
					{
						PalDirectory.Create(cachePath, true);
					}
					//Instanciar un dominio nuevo con el proyecto.
	
					String logConfigurationFile = null;
					String applicationPath = this.service.get_Configuration().get_Directory();
					applicationPath = PalPath.EnsureEndSeparator(applicationPath);
					String[] excludedPrefixes = new String[] {"Dlya.ProcessServer.Worker", "com.genexus"};
					// The domain name is the configured port, a hyphen and the domain id, e.g.
					// port 8080 and id 3 give 8080-3.
					String domainName = (InvariantFormater.ToString(service.get_Configuration().get_Port()) + "-" + InvariantFormater.ToString(domainId));
	
					// The config file argument is null when the configuration says to use the
					// default one.
					knowledgeBaseDomain = new PalDomain(domainName, applicationPath, cachePath, logConfigurationFile, service.get_Configuration().get_ConfigFileUseDefault() ? null : service.get_Configuration().get_ConfigFile(), true, service.get_Configuration().get_GxBaseNamespace(), excludedPrefixes);
	
					Class facadeClassToUse = facadeClassCache;
					if (facadeClassToUse == null)
					{
						try
						{
							// ClassNotFoundException is turned into NoClassDefFoundError, which
							// the catch block below still handles with its cleanup.
							facadeClassToUse = Class.forName("Dlya.ProcessServer.Worker.Intercom.KnowledgeBaseFacade");
						}
						catch (ClassNotFoundException e)
						{
							throw new NoClassDefFoundError(e.getMessage());
						}
						facadeClassCache = facadeClassToUse;
					}
					// CreateInstance builds the object inside the new domain; the facade is then
					// given its domain and loads references from the configured namespace and
					// directory.
					facade = (IKnowledgeBaseFacade)knowledgeBaseDomain.CreateInstance(facadeClassToUse);
	
					facade.SetDomain(knowledgeBaseDomain);
					facade.LoadReferences(service.get_Configuration().get_GxBaseNamespace(), service.get_Configuration().get_Directory());
	
					//Inicializar la instancia del servicio en el dominio secundario.
	
					Class serviceProxyClassToUse = serviceProxyClassCache;
					if (serviceProxyClassToUse == null)
					{
						try
						{
							serviceProxyClassToUse = Class.forName("Dlya.ProcessServer.Worker.Intercom.ServiceProxy");
						}
						catch (ClassNotFoundException e)
						{
							throw new NoClassDefFoundError(e.getMessage());
						}
						serviceProxyClassCache = serviceProxyClassToUse;
					}
					IServiceProxy serviceProxy = (IServiceProxy)knowledgeBaseDomain.CreateInstance(serviceProxyClassToUse);
					serviceProxy.SetSingletonInstance(service.get_ServiceFacade());
				}
				catch (Throwable e)
				{
					// On any failure the new domain is unloaded, the reserved id is returned and
					// nothing is attached. Any previous domain has already been released by then.
					if (knowledgeBaseDomain != null)
					{
						knowledgeBaseDomain.Unload();
					}
					domainController.ReleaseDomainId(domainId);
					domainCreated = false;
					throw e;
				}
	
				// Attaching happens only after every step has succeeded, so the controller is
				// never given a half-built domain.
				this.domainController.AttachDomain(domainId, knowledgeBaseDomain);
				
				if (updateServiceRegistration)
				{
					// With checkStateToUpdate set, registration is refreshed only when the
					// configuration state is 0; otherwise it is always refreshed.
					if (!checkStateToUpdate || this.service.get_Configuration().get_State() == 0)
					{
						this.service.UpdateLoadIndicator(true);
						if (service.get_Configuration().get_DebugMode())
						{
							service.WriteLogMessage(LogMessageType.Debug, "Service registration updated with the new class container.");
						}
						// If the configured port now differs from the one captured at entry, the
						// old registration is dropped; e.g. 8080 before and 8081 now unregisters
						// 8080.
						if (oldPort != -1 && service.get_Configuration().get_Port() != oldPort)
						{
							this.service.UnregisterServiceAt(oldPort);
							if (service.get_Configuration().get_DebugMode())
							{
								service.WriteLogMessage(LogMessageType.Debug, "Service at port " + oldPort + " was unregistered.");
							}
						}
					}
				}

				domainCreated = true;
			}
		}
	}

	public void UnloadUnusedDomains()
	{
		this.domainController.UnloadUnusedDomains();
	}

	/**
	 * Clears the facade first, so forwarding calls made afterwards get null from
	 * get_FacadeProtected; with immediately false the domain waits in the controller's queue until
	 * its tasks end.
	 */
	public void UnloadKnowledgeBaseDomain(boolean immediately)
	{
		synchronized(this)
		{
			facade = null;
			if (domainController.get_CurrentDomain() != null)
			{
				domainController.ReleaseDomain(immediately);
			}

			domainCreated = false;
		}
	}

	/**
	 * Reads under the monitor held while the facade is created or cleared, so a call blocks until
	 * a running creation or unload finishes.
	 */
	private final IKnowledgeBaseFacade get_FacadeProtected()
	{
		synchronized(this)
		{
			return facade;
		}
	}

	/**
	 * True only between a successful creation and the next failed creation or unload.
	 */
	public final boolean get_DomainCreated()
	{
		return domainCreated;
	}

	public final boolean get_HasDomainsToUnload()
	{
		return domainController.get_HasDomainsToUnload();
	}

	public final boolean get_ReferencesLoaded()
	{
		return facade.get_Loaded();
	}

	public String Invoke(String userName, String workstation, int processId, int taskId, String programName, String[] arguments, boolean outputFile) throws ProcessServerException, PalCrossDomainException
	{
		// id is the controller's bookkeeping task id, separate from the taskId argument passed to
		// the facade.
		int id = domainController.BeginTask();
		try
		{
			return get_FacadeProtected().Invoke(userName, workstation, processId, taskId, programName, arguments, outputFile);
		}
		catch (ProcessServerException e)
		{
			throw e;
		}
		catch (PalCrossDomainException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			// Any other failure, unchecked ones and errors included, is wrapped, so callers see
			// only the three exception types.
			throw new PalRuntimeException(e);
		}
		finally
		{
			// EndTask runs on success and on every exception, so a queued domain is not held back
			// by a finished call.
			domainController.EndTask(id);
		}
	}

	public void UnregisterService(int port) throws ProcessServerException, PalCrossDomainException
	{
		// The controller task is registered before the facade is read, so the domain serving this
		// call counts as busy.
		int taskId = domainController.BeginTask();
		try
		{
			get_FacadeProtected().UnregisterService(port);
		}
		catch(ProcessServerException e)
		{
			throw e;
		}
		catch (PalCrossDomainException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new PalRuntimeException(e);
		}
		finally
		{
			domainController.EndTask(taskId);
		}
	}

	public int GetQueuedTaskCount(String capabilities) throws ProcessServerException, PalCrossDomainException
	{
		int taskId = domainController.BeginTask();
		try
		{
			// A null facade, before creation or after unload, surfaces here as a
			// PalRuntimeException wrapping the NullPointerException.
			return get_FacadeProtected().GetQueuedTaskCount(capabilities);
		}
		catch(ProcessServerException e)
		{
			throw e;
		}
		catch (PalCrossDomainException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new PalRuntimeException(e);
		}
		finally
		{
			domainController.EndTask(taskId);
		}

	}
	public String SaveTaskState(int port, String userName, String capability, int processId, int taskId, int state, String errorText) throws ProcessServerException, PalCrossDomainException
	{
		// As in Invoke, id is the controller's task id and differs from the taskId argument.
		int id = domainController.BeginTask();
		try
		{
			return get_FacadeProtected().SaveTaskState(port, userName, capability, processId, taskId, state, errorText);
		}
		catch(ProcessServerException e)
		{
			throw e;
		}
		catch (PalCrossDomainException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new PalRuntimeException(e);
		}
		finally
		{
			domainController.EndTask(id);
		}

	}

	public void SaveTaskData(int processId, int taskId, String taskDescription, int taskPercentage, boolean saveTaskDescription, boolean saveTaskPercentage) throws ProcessServerException, PalCrossDomainException
	{
		// id tracks this call in the controller; the taskId argument is only forwarded.
		int id = domainController.BeginTask();
		try
		{
			get_FacadeProtected().SaveTaskData(processId, taskId, taskDescription, taskPercentage, saveTaskDescription, saveTaskPercentage);
		}
		catch(ProcessServerException e)
		{
			throw e;
		}
		catch (PalCrossDomainException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new PalRuntimeException(e);
		}
		finally
		{
			domainController.EndTask(id);
		}
	}

	public RegisterWaitProcessResult RegisterWaitProcess(int port, int processId) throws ProcessServerException, PalCrossDomainException
	{
		int taskId = domainController.BeginTask();
		try
		{
			return get_FacadeProtected().RegisterWaitProcess(port, processId);
		}
		catch(ProcessServerException e)
		{
			throw e;
		}
		catch (PalCrossDomainException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new PalRuntimeException(e);
		}
		finally
		{
			domainController.EndTask(taskId);
		}
	}

	public void UpdateWaitServicePort(int oldPort, int newPort) throws ProcessServerException, PalCrossDomainException
	{
		int taskId = domainController.BeginTask();
		try
		{
			// Both ports are forwarded unchanged; no port check happens on this side.
			get_FacadeProtected().UpdateWaitServicePort(oldPort, newPort);
		}
		catch(ProcessServerException e)
		{
			throw e;
		}
		catch (PalCrossDomainException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new PalRuntimeException(e);
		}
		finally
		{
			domainController.EndTask(taskId);
		}
	}

	public boolean UpdateLoadIndicator(int port, double loadIndicator, boolean isFull, String capabilities) throws ProcessServerException, PalCrossDomainException
	{
		int taskId = domainController.BeginTask();
		try
		{
			// The load figures are forwarded unchanged and the facade's boolean result is
			// returned.
			return get_FacadeProtected().UpdateLoadIndicator(port, loadIndicator, isFull, capabilities);
		}
		catch(ProcessServerException e)
		{
			throw e;
		}
		catch (PalCrossDomainException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new PalRuntimeException(e);
		}
		finally
		{
			domainController.EndTask(taskId);
		}

	}

	public WorkerTask DequeueTask(String capabilities) throws ProcessServerException, PalCrossDomainException
	{
		// taskId is the controller's id for this call, not an id of the dequeued task.
		int taskId = domainController.BeginTask();
		try
		{
			return get_FacadeProtected().DequeueTask(capabilities);
		}
		catch(ProcessServerException e)
		{
			throw e;
		}
		catch (PalCrossDomainException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new PalRuntimeException(e);
		}
		finally
		{
			domainController.EndTask(taskId);
		}
	}

	public int BeginNewRepetitiveTask(String programName, String[] arguments, String userName, String workstation, int port) throws ProcessServerException, PalCrossDomainException
	{
		int taskId = domainController.BeginTask();
		try
		{
			// taskId is the controller's bookkeeping id; the returned int comes from the facade.
			return get_FacadeProtected().BeginNewRepetitiveTask(programName, arguments, userName, workstation, port);
		}
		catch(ProcessServerException e)
		{
			throw e;
		}
		catch (PalCrossDomainException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new PalRuntimeException(e);
		}
		finally
		{
			domainController.EndTask(taskId);
		}
	}

	public boolean[] CheckWaitProcess(int processId) throws ProcessServerException, PalCrossDomainException
	{
		int taskId = domainController.BeginTask();
		try
		{
			return get_FacadeProtected().CheckWaitProcess(processId);
		}
		catch(ProcessServerException e)
		{
			throw e;
		}
		catch (PalCrossDomainException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new PalRuntimeException(e);
		}
		finally
		{
			domainController.EndTask(taskId);
		}
	}

	public boolean AddInterruptedThread(long threadId) throws ProcessServerException, PalCrossDomainException
	{
		// threadId is forwarded unchanged; the local taskId only tracks this call in the
		// controller.
		int taskId = domainController.BeginTask();
		try
		{
			return get_FacadeProtected().AddInterruptedThread(threadId);
		}
		catch(ProcessServerException e)
		{
			throw e;
		}
		catch (PalCrossDomainException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new PalRuntimeException(e);
		}
		finally
		{
			domainController.EndTask(taskId);
		}
	}

	public void RemoveInterruptedThread(long threadId) throws ProcessServerException, PalCrossDomainException
	{
		int taskId = domainController.BeginTask();
		try
		{
			get_FacadeProtected().RemoveInterruptedThread(threadId);
		}
		catch(ProcessServerException e)
		{
			throw e;
		}
		catch (PalCrossDomainException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new PalRuntimeException(e);
		}
		finally
		{
			// Ends the controller task even if the facade threw, as every forwarding method does.
			domainController.EndTask(taskId);
		}
	}
}
