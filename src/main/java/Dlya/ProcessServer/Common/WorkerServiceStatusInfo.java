/*
 * Read-only snapshot of a worker service's status: its port and state, counts of running, finished
 * and queued tasks and of empty threads, the last start time, and the database name and server,
 * all set once in the constructor.
 */
package Dlya.ProcessServer.Common;

import Dlya.Pal.PalDate;

/// <summary>
/// Provides the minimum status info for a Worker service.
/// </summary>
public class WorkerServiceStatusInfo {
    private int port;
    private int state;
    private int runningTasks;
    private int emptyThreads;
    private int finishedTasks;
    private int queuedTasks;
    private PalDate lastStartTime;
    /**
     * Stored as passed; unlike WorkerServiceInfo, nothing here loads database details on demand.
     */
    private String databaseName;
    private String databaseServer;

    /**
     * Argument order differs from field order: lastStartTime comes before queuedTasks, so callers
     * must pass them that way.
     */
    public WorkerServiceStatusInfo(int port
            , int state
            , int runningTasks
            , int emptyThreads
            , int finishedTasks
            , PalDate lastStartTime
            , int queuedTasks
            , String databaseName
            , String databaseServer) {
        this.port = port;
        this.state = state;
        this.runningTasks = runningTasks;
        this.emptyThreads = emptyThreads;
        this.finishedTasks = finishedTasks;
        this.queuedTasks = queuedTasks;
        this.lastStartTime = lastStartTime;
        this.databaseName = databaseName;
        this.databaseServer = databaseServer;
    }

    public final int get_Port() {
        return port;
    }

    public final int get_State() {
        return state;
    }

    public final int get_RunningTasks() {
        return runningTasks;
    }

    public final int get_EmptyThreads() {
        return emptyThreads;
    }

    public final int get_FinishedTasks() {
        return finishedTasks;
    }

    public final PalDate get_LastStartTime() {
        return lastStartTime;
    }

    public final int get_QueuedTasks() {
        return queuedTasks;
    }

    public final String get_DatabaseName() {
        return databaseName;
    }

    public final String get_DatabaseServer() {
        return databaseServer;
    }
}
