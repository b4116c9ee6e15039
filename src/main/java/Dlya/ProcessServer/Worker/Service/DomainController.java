/*
 * Hands out small integer ids for domains and tasks, tracks which task ids run against the single
 * attached PalDomain, and decides when a released domain may be unloaded. A domain released while
 * tasks still run is queued with its task list. EndTask removes ids from the current list and from
 * every queued list, and UnloadUnusedDomains unloads the queued domains whose lists have emptied.
 * Each unload runs on its own PalThread. Domain and queue state is guarded by the controller's
 * monitor, which get_SyncRoot exposes, and each id pool is guarded by its own Vector.
 */
package Dlya.ProcessServer.Worker.Service;

import Dlya.Pal.Remoting.PalDomain;
import Dlya.Pal.Threading.IPalThreadStart;
import Dlya.Pal.Threading.PalSignals;
import Dlya.Pal.Threading.PalThread;
import Dlya.Pal.Threading.PalThreadPriority;
import Dlya.ProcessServer.Common.LogMessageType;

import java.util.Vector;

/**
 * Controlador de dominios. Se encarga de la creacion y liberacion de dominios,
 * y de su descarga posterior en caso de no estar en uso.
 */
public class DomainController
{
	private WorkerService service;
	private PalDomain domain;
	/**
	 * Domain ids reserved by GetNewDomainId; an id leaves this pool only through ReleaseDomainId
	 * or after its domain unloads successfully, so ids of domains that failed to unload stay
	 * taken.
	 */
	private Vector usedDomainIds;
	private Vector usedTaskIds;
	/**
	 * Controller task ids running against the attached domain; null until AttachDomain and again
	 * after ReleaseDomain, so every use is guarded by a domain null check.
	 */
	private Vector tasksInProgress;
	private Vector domainsToUnload;
	private int domainId;
	

	public DomainController(WorkerService service)
	{
		this.service = service;
		this.domain = null;
		this.usedDomainIds = new Vector();
		this.usedTaskIds = new Vector();
		this.domainsToUnload = new Vector();
	}

	public int GetNewDomainId()
	{
		return GetNewId(this.usedDomainIds);
	}


	public void ReleaseDomainId(int id)
	{
		FreeId(id, this.usedDomainIds);
	}

	/**
	 * A task id is always reserved, but it is recorded only when a domain is attached; EndTask
	 * frees it either way.
	 */
	public int BeginTask()
	{
		int taskId = GetNewId(this.usedTaskIds);
		synchronized(this)
		{
			if (this.domain != null)
			{
				tasksInProgress.addElement(new Integer(taskId));
			}
		}
		return taskId;
	}

	public void EndTask(int taskId)
	{
		synchronized(this)
		{
			if (this.domain != null)
			{
				int i;
				for(i = 0; i < tasksInProgress.size(); i++)
				{
					Integer storedId = (Integer)tasksInProgress.elementAt(i);
					if (storedId.intValue() == taskId)
					{
						tasksInProgress.removeElementAt(i);
						break;
					}
				}
			}

			// The task may have begun under a domain that has since been released and queued,
			// whose task list now lives only in its DomainToUnload entry.
			int i;
			//Sacar de la cola de dominios a descargar.
			for(i = 0; i < domainsToUnload.size(); i++)
			{
				DomainToUnload domainToUnload = (DomainToUnload)domainsToUnload.elementAt(i);
				Vector tasksInProgressVector = domainToUnload.get_TasksInProgress();
				int j;
				for(j = 0; j < tasksInProgressVector.size(); j++)
				{
					Integer storedId = (Integer)tasksInProgressVector.elementAt(j);
					if (storedId.intValue() == taskId)
					{
						tasksInProgressVector.removeElementAt(j);
						break;
					}
				}
			}


			FreeId(taskId, this.usedTaskIds);
		}
	}

	public void UnloadUnusedDomains()
	{
		synchronized(this)
		{
			int i = 0;
			// i advances only when an entry is kept, because removeElementAt shifts the next entry
			// into slot i; e.g. with A empty and B busy, A is removed and B is checked at index 0.
			while (i < domainsToUnload.size())
			{
				DomainToUnload domainToUnload = (DomainToUnload)domainsToUnload.elementAt(i);
				if (domainToUnload.get_TasksInProgress().size() == 0)
				{
					//Descargarlo.
					try
					{
						UnloadDomain(domainToUnload.get_DomainId(), domainToUnload.get_Domain());
					}
					catch (Throwable e)
					{
						service.WriteLogMessage(LogMessageType.Error, "An error occurred unloading domain  '" + domainToUnload.get_Domain().get_Name() + "'.", e);
					}
					// The entry is dropped even when starting the unload threw, so it is not
					// retried here.
					domainsToUnload.removeElementAt(i);
				}
				else
				{
					i++;
				}
			}
		}
	}


	public void AttachDomain(int domainId, PalDomain domain)
	{
		if (this.domain != null)
		{
			throw new RuntimeException("There is a domain already attached");
		}

		
		synchronized(this)
		{
			this.domainId = domainId;
			this.domain = domain;
			// A fresh list per attached domain, because ReleaseDomain hands the old list over to
			// the queue.
			this.tasksInProgress = new Vector();
			if (this.service.get_Configuration().get_DebugMode())
			{
				this.service.WriteLogMessage(LogMessageType.Debug, "New class container '" + domain.get_Name() + "' created.");
			}
		}
	}

	public void ReleaseDomain(boolean immediately)
	{
		if (this.domain == null)
		{
			throw new RuntimeException("There isn't a domain attached");
		}

		synchronized(this)
		{
			// With immediately set, the domain is unloaded even while tasks still run on it.
			if (tasksInProgress.size() == 0 || immediately)
			{
				UnloadDomain(domainId, this.domain);
			}
			else
			{
				//Agregar a la cola de espera para descargarlo.
				domainsToUnload.addElement(new DomainToUnload(domainId, this.domain, this.tasksInProgress));
			}

			// The queued DomainToUnload keeps the same Vector object, so later EndTask calls still
			// remove ids from it.
			this.domain = null;
			this.tasksInProgress = null;
		}
	}

	/**
	 * Starts the unload on a new PalThread and blocks the caller for at most 15 seconds; it may
	 * return while the unload or its retries are still running.
	 */
	private void UnloadDomain(int domainId, PalDomain domain)
	{
		DomainUnloadTheadStart domainUnloadTheadStart = new DomainUnloadTheadStart(this, domainId, domain);
		PalThread unloadThread = new PalThread(domainUnloadTheadStart, true, PalThreadPriority.BelowNormal);
		unloadThread.Start();
		domainUnloadTheadStart.WaitALittle();
	}

	private class DomainUnloadTheadStart implements IPalThreadStart
	{
		private int domainId;
		private PalDomain domain;
		private DomainController domainController;
		private boolean unloaded;

		public DomainUnloadTheadStart(DomainController domainController, int domainId, PalDomain domain)
		{
			this.domainController = domainController;
			this.domainId = domainId;
			this.domain = domain;
		}

		public void WaitALittle()
		{
			//Esperar un ratito (15 segundos) a que se descargue.
			try
			{
				synchronized (this)
				{
					// An unload that ended before this wait needs no wait.
					if (!unloaded)
						PalSignals.Wait(this, 15000);
				}
			}
			catch (Throwable e)
			{
			}
		}

		/**
		 * Tries Unload up to three times with a 30 second pause between attempts, stopping early
		 * if the thread must abort; e.g. fail, pause, fail, pause, fail, then the final error is
		 * logged with no third pause.
		 */
		public void ThreadStart()
		{
			int MaxRetry = 3;

			String domainName = domain.get_Name();
			//Descargar dominio.
			int retryCount = 0;
			while (retryCount < MaxRetry && !PalThread.MustAbort())
			{
				try
				{
					domain.Unload();
					domainController.FreeId(domainId, domainController.usedDomainIds);
					if (domainController.service.get_Configuration().get_DebugMode())
					{	
						domainController.service.WriteLogMessage(LogMessageType.Debug, "Class container '" + domainName + "' unloaded.");
					}
					synchronized(this)
					{
						unloaded = true;
						PalSignals.PulseAll(this);
					}
					return;
				}
				catch (Throwable e)
				{
					domainController.service.WriteLogMessage(LogMessageType.Error, "An error occurred unloading domain  '" + domainName + "'.", e);
					retryCount++;
					if (retryCount < MaxRetry)
					{
						PalThread.Sleep(30000);
						//Esperar 30 segundos y reintentar.
					}

				}
			}
			domainController.service.WriteLogMessage(LogMessageType.Error, "Domain  '" + domainName + "' couldn't be unloaded.");
		}
	}

	/**
	 * Returns the lowest id from 1 to 9999 that is not in the pool and reserves it; e.g. with 1, 2
	 * and 4 taken it returns 3. When all 9999 are taken it throws.
	 */
	private int GetNewId(Vector usedIds)
	{
		synchronized(usedIds)
		{
			//Buscar su identificador.
			int i;
	
			for(i = 1; i < 10000; i++)
			{
				boolean isIdUsed = false;
				int j;
				for(j = 0; j < usedIds.size(); j++)
				{
					Integer storedId = (Integer)usedIds.elementAt(j);
					if (storedId.intValue() == i)
					{
						isIdUsed = true;
						break;
					}
				}
	
				if (!isIdUsed)
				{
					usedIds.addElement(new Integer(i));
					return i;
				}
			}
		}
		throw new RuntimeException("Too many id used");
	}


	/**
	 * Removes only the first matching entry; an id not in the pool is ignored.
	 */
	private void FreeId(int id, Vector usedIds)
	{
		synchronized(usedIds)
		{
			int j;
			for(j = 0; j < usedIds.size(); j++)
			{
				Integer storedId = (Integer)usedIds.elementAt(j);
				if (storedId.intValue() == id)
				{
					usedIds.removeElementAt(j);
					break;
				}
			}
		}
	}

	private class DomainToUnload
	{
		private int domainId;
		private PalDomain domain;
		private Vector tasksInProgress;

		public DomainToUnload(int domainId, PalDomain domain, Vector tasksInProgress)
		{
			this.domainId = domainId;
			this.domain = domain;
			this.tasksInProgress = tasksInProgress;
		}

		public final int get_DomainId()
		{
			return domainId;
		}


		public final PalDomain get_Domain()
		{
			return domain;
		}

		public final Vector get_TasksInProgress()
		{
			return tasksInProgress;
		}
	}

	public final PalDomain get_CurrentDomain()
	{
		return domain;
	}

	public final boolean get_HasDomainsToUnload()
	{
		if (domainsToUnload.size() > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Callers can lock this to make several controller calls atomic, since the controller's own
	 * methods lock the same object.
	 */
	public final Object get_SyncRoot()
	{
		return this;
	}
}
