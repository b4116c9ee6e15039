package Dlya.ProcessServer.Common;

import Dlya.Pal.Remoting.PalRemoteInterface;

import java.rmi.RemoteException;

/**
 * Remote interface of a worker service engine, so every call can fail with RemoteException.
 * Processes are addressed by id together with the machine they run on.
 */
public interface IWorkerService extends PalRemoteInterface {

    /// <summary>
    /// Call to Begin a process in a service engine.
    /// </summary>
    /// <param name="instanceName">The instance name.</param>
    /// <param name="objectName">The name of the object to execute.</param>
    /// <param name="repetition">The task number.</param>
    /// <param name="onMachine">The server on which to execute the process.</param>
    /// <param name="user">The user.</param>
    /// <param name="password">The password.</param>
    /// <param name="parameters">The parameters to use in the process.</param>
    /// <param name="call">The call flag.</param>
    /// <returns>The process id.</returns>
    int BeginTask(
            String instanceName,
            String objectName,
            int repetition,
            int onMachine,
            String user,
            String password,
            String[] parameters,
            boolean call) throws RemoteException;

    /// <summary>
    /// Abort process.
    /// </summary>
    /// <param name="processId">The process id.</param>
    /// <param name="onMachine">The on machine.</param>
    /// <returns>The abort result.</returns>
    int AbortTask(int processId, int onMachine) throws RemoteException;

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
    /// <param name="onMachine">The on machine.</param>
    /// <returns>true if  task is running; otherwise, false.</returns>
    boolean IsTaskRunning(int processId, int onMachine) throws RemoteException;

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
