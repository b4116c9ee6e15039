/*
 * Declares the operations a process server calls on a knowledge base: loading references, invoking
 * programs, queueing and dequeuing tasks, starting repetitive tasks, saving task state and data,
 * tracking wait processes and interrupted threads, and reporting load by port. The declarations of
 * every operation except get_Loaded, LoadReferences and SetDomain allow it to fail with
 * ProcessServerException, NotLoadedException and PalCrossDomainException. LoadReferences declares
 * only ProcessServerException.
 */
package Dlya.ProcessServer.Common;

import Dlya.Pal.Remoting.PalCrossDomainException;
import Dlya.Pal.Remoting.PalDomain;

public interface IKnowledgeBaseFacade
{
	boolean get_Loaded();
	void LoadReferences(String gxBaseNamespace, String serverDirectory) throws ProcessServerException;
	String Invoke(String userName, String workstation, int processId, int taskId, String programName, String[] arguments, boolean outputFile) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	int GetQueuedTaskCount(String capabilities) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	void UnregisterService(int port) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	String SaveTaskState(int port, String userName, String capability, int processId, int taskId, int state, String errorText) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	void SaveTaskData(int processId, int taskId, String taskDescription, int taskPercentage, boolean saveTaskDescription, boolean saveTaskPercentage) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	RegisterWaitProcessResult RegisterWaitProcess(int port, int processId) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	boolean UpdateLoadIndicator(int port, double loadIndicator, boolean isFull, String capabilities) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	void UpdateWaitServicePort(int oldPort, int newPort) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	WorkerTask DequeueTask(String capabilities) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	int BeginNewRepetitiveTask(String programName, String[] arguments, String userName, String workstation, int port) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	/**
	 * Returns {needWait, hasErrors} for the process.
	 */
	boolean[] CheckWaitProcess(int processId) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	boolean AddInterruptedThread(long threadId) throws ProcessServerException, NotLoadedException, PalCrossDomainException;
	void RemoveInterruptedThread(long threadId) throws ProcessServerException, NotLoadedException, PalCrossDomainException;

	/**
	 * The only member that takes a PalDomain, and one of the three that declare neither
	 * NotLoadedException nor PalCrossDomainException.
	 */
	void SetDomain(PalDomain domain);
}
