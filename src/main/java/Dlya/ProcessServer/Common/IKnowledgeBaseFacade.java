package Dlya.ProcessServer.Common;

import Dlya.Pal.Remoting.PalCrossDomainException;
import Dlya.Pal.Remoting.PalDomain;

/**
 * Operations the process server calls on a loaded knowledge base, possibly across a PalDomain
 * boundary, hence the cross-domain exception on most methods.
 */
public interface IKnowledgeBaseFacade
{
	/**
	 * Most calls declare NotLoadedException, so this should be checked, or LoadReferences called,
	 * before using them.
	 */
	boolean get_Loaded();
	/**
	 * Must succeed before the other operations; it alone declares neither NotLoadedException nor a
	 * cross-domain failure.
	 */
	void LoadReferences(String directory, String configFile) throws ProcessServerException;
	String Invoke(String objectName, String queueName, int port, int maxThreads, String servicePrivatePath, String[] parametersValues, boolean debug) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	int GetQueuedTaskCount(String queueName) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	void UnregisterService(int port) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	String SaveTaskState(int taskId, String objectName, String queueName, int delay, int port, int maxThreads, String privatePath) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	void SaveTaskData(int taskId, int port, String queueName, int maxThreads, boolean debug, boolean repetitive) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	RegisterWaitProcessResult RegisterWaitProcess(int instancePort, int taskId) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	boolean UpdateLoadIndicator(int taskId, double loadFactor, boolean debug, String queueName) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	void UpdateWaitServicePort(int oldPort, int accessPoint) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	WorkerTask DequeueTask(String queueName) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	int BeginNewRepetitiveTask(String queueName, String[] baseConfigKeyValues, String objectName, String servicePrivatePath, int port) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	/**
	 * Returns a flag array keyed by the instance port; its length and meaning of each entry are
	 * set by the implementation.
	 */
	boolean[] CheckWaitProcess(int instancePort) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	boolean AddInterruptedThread(long threadId) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	void RemoveInterruptedThread(long threadId) throws ProcessServerException, NotLoadedException, PalCrossDomainException;

	/**
	 * Sets the domain the facade's work runs in; it declares no checked exceptions.
	 */
	void SetDomain(PalDomain domain);
}
