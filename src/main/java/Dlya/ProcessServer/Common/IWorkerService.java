package Dlya.ProcessServer.Common;

import Dlya.Pal.Remoting.PalRemoteInterface;

import java.rmi.RemoteException;

/**
 * Remote interface of a worker service engine, so every call can fail with RemoteException.
 * Tasks are addressed by process id together with task id.
 */
public interface IWorkerService extends PalRemoteInterface {

    /// <summary>
    /// Call to Begin a process in a service engine.
    /// </summary>
    /// <param name="userName">The user name.</param>
    /// <param name="workstation">The workstation.</param>
    /// <param name="processId">The process id.</param>
    /// <param name="taskId">The task id.</param>
    /// <param name="capability">The capability.</param>
    /// <param name="programName">The name of the program to execute.</param>
    /// <param name="arguments">The arguments to use in the process.</param>
    /// <param name="outputFileForSysoutOnExit">The output file flag.</param>
    /// <returns>The begin result.</returns>
    int BeginTask(
            String userName,
            String workstation,
            int processId,
            int taskId,
            String capability,
            String programName,
            String[] arguments,
            boolean outputFileForSysoutOnExit) throws RemoteException;

    /// <summary>
    /// Abort process.
    /// </summary>
    /// <param name="processId">The process id.</param>
    /// <param name="taskId">The task id.</param>
    /// <returns>The abort result.</returns>
    int AbortTask(int processId, int taskId) throws RemoteException;

    /// <summary>
    /// This method is called when a new configuration instance is stored.
    /// </summary>
    void MarkReload() throws RemoteException;

    /**
     * Tells the service that the given process has ended and whether it ended with errors, so
     * waiters on that process can be released.
     */
    void NotifyEndProcess(int processId, boolean hasErrors)
            throws RemoteException;

    /// <summary>
    /// Determines whether a task is running.
    /// </summary>
    /// <param name="processId">The process id.</param>
    /// <param name="taskId">The task id.</param>
    /// <returns>true if  task is running; otherwise, false.</returns>
    boolean IsTaskRunning(int processId, int taskId) throws RemoteException;

    /// <summary>
    /// Gets the configuration information from the service class.
    /// </summary>
    /// <value>The configuration.</value>
    WorkerServiceInfo get_Configuration() throws RemoteException;

    /// <summary>
    /// Gets the list of log messages.
    /// </summary>
    /// <value>The log messages list.</value>
    LogMessageCollection get_LogMessages() throws RemoteException;
}
