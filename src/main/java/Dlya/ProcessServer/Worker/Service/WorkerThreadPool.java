/*
 * Keeps a bounded pool of worker threads that run queued or directly requested tasks. It also
 * keeps a set of threads that run the enabled repetitive tasks, and a list of threads that will
 * stop once their current task ends. Structural changes and lookups run under one PalMutex, while
 * the inner controller marks threads busy and keeps the busy count. Lookups for abort, progress
 * updates, saving and thread ids scan the pool first, then the repetitive threads, then the
 * stopping threads. Threads that leave the pool or the repetitive set go to the stopping list, and
 * NotifyThreadEnds drops them from it when they report their end.
 */
package Dlya.ProcessServer.Worker.Service;

import Dlya.Pal.PalEnvironment;
import Dlya.Pal.Remoting.PalCrossDomainException;
import Dlya.Pal.Threading.PalMutex;
import Dlya.ProcessServer.Common.LogMessageType;
import Dlya.ProcessServer.Common.NotLoadedException;
import Dlya.ProcessServer.Common.ProcessServerException;
import Dlya.ProcessServer.Common.RepetitiveTaskInfo;
import Dlya.ProcessServer.Common.WorkerTask;
import Dlya.ProcessServer.Worker.Client.AbortTaskResult;

import java.util.Vector;

public class WorkerThreadPool
    {
    /**
     * Number of slots in threads that AddThread has filled, packed from index 0; loops bounded by
     * it still skip null slots, because StopThreads clears slots before it resets this count.
     */
    private int threadCount;
    /**
     * Its length is the pool size; only the first threadCount slots can hold threads.
     */
    private WorkerThread[] threads;
    /**
     * Threads told to end after their current task; NotifyThreadEnds or StopThreads remove them.
     */
    private Vector stopingThreads;
    /**
     * One thread per enabled repetitive task, rebuilt by each SetRepetitiveTasks call; empty until
     * the first call.
     */
    private WorkerThread repetitiveTasksThreads[];
    /**
     * Incremented only by RemoveBusyThread calls that ask for it.
     */
    private int finishedTasks;
    private WorkerService service;
    /**
     * Guards threads, threadCount, repetitiveTasksThreads and stopingThreads, and is handed out
     * through get_AccessMutex.
     */
    private PalMutex accessMutex;
    private BusyThreadsController busyThreadsController;


    /**
     * No worker is created here; AddThread fills slots lazily when GetNotBusyThread finds no idle
     * thread.
     */
    public WorkerThreadPool( WorkerService service, int poolSize )
        {
        this.service = service;
        this.threadCount = 0;
        this.threads = new WorkerThread[poolSize];
        this.stopingThreads = new Vector();
        this.finishedTasks = 0;
        this.busyThreadsController = new BusyThreadsController( this );
        this.repetitiveTasksThreads = new WorkerThread[0];
        this.accessMutex = new PalMutex();
        }


    /**
     * Keeps existing threads in order up to the new size. Example: 5 threads shrunk to 3 keeps the
     * first three; of the other two, a busy one moves to stopingThreads and ends after its task,
     * while an idle one is aborted at once. Growing keeps every thread and leaves the new slots
     * empty, and an equal size changes nothing.
     */
    public void SetPoolSize( int poolSize )
        {
        // Idle threads collected here are aborted only after the mutex is released, so the pool
        // lock is held just for the array swap.
        Vector abortThreads = new Vector();

        this.accessMutex.Adquire();
        try
            {
            if( this.threads.length != poolSize )
                {
                int k = 0;
                WorkerThread[] newPool = new WorkerThread[poolSize];

                // Null slots are skipped, so surviving threads are packed from index 0 of the new
                // array.
                for( int i = 0; i < this.threadCount; i++ )
                    {
                    WorkerThread thread = this.threads[i];
                    if( thread != null )
                        {
                        if( k < newPool.length )
                            {
                            newPool[k] = thread;
                            k++;
                            }
                        else
                            {
                            if( thread.get_Busy() == true )
                                {
                                this.stopingThreads.addElement( thread );
                                thread.AbortWhenTaskEnds();
                                }
                            else
                                abortThreads.addElement( thread );
                            }
                        }
                    }
                this.threadCount = k;
                this.threads = newPool;
                }
            }
        finally { this.accessMutex.Release(); }

        // A failure aborting one thread is logged and the loop goes on with the rest.
        for( int i = 0; i < abortThreads.size(); i++ )
            {
            WorkerThread thread = (WorkerThread)abortThreads.elementAt( i );
            try
                { thread.AbortThread(); }
            catch( Exception e )
                { this.service.WriteLogMessage( LogMessageType.Error, "An error occurred aborting a thread inside the thread pool.", e ); }
            }
        }


    /**
     * For each enabled task, a thread of the current set is reused if its task matches by
     * EqualRepetitiveTask and it is still busy and alive; otherwise a new thread is started.
     * Example: old threads for A and B, new list A2 and C with A2 equal to A: A's thread is kept
     * if it is alive and busy, C gets a new thread, and B's thread moves to the stopping list.
     */
    public void SetRepetitiveTasks( RepetitiveTaskInfo[] repetitiveTasks )
        {
        this.accessMutex.Adquire();
        try
            {
            Vector newThreads = new Vector();
            int i;

            // busca los threads corresponcientes a las tareas repetitivas y los asocia
            for( i = 0; i < repetitiveTasks.length; i++ )
                {
                RepetitiveTaskInfo taskInfo = repetitiveTasks[i];

                // Solo las que estan habilitadas
                if( taskInfo.get_Enabled() == true )
                    {
                    boolean found = false;
                    int j;
                    for( j = 0; j < this.repetitiveTasksThreads.length; j++ )
                        {
                        if( this.repetitiveTasksThreads[j] != null )
                            {
                            RepetitiveTaskInfo existingTaskInfo = this.repetitiveTasksThreads[j].get_RepetitiveTaskInfo();
                            if( EqualRepetitiveTask( taskInfo, existingTaskInfo ) == true )
                                {
                                // A matching thread that is idle or whose thread is dead is not
                                // reused; it stays in the old array, is moved to stopingThreads
                                // below, and a new thread runs the task.
                                if( this.repetitiveTasksThreads[j].get_Busy() == true && this.repetitiveTasksThreads[j].get_Thread().get_IsAlive() )
                                    {
                                    WorkerThread newThread = this.repetitiveTasksThreads[j];
                                    newThreads.addElement( newThread );
                                    // Clearing the slot keeps the reused thread out of the
                                    // stopping loop below and stops a duplicate task in the new
                                    // list from claiming it again.
                                    this.repetitiveTasksThreads[j] = null;
                                    found = true;
                                    break;
                                    }
                                }
                            }
                        }
                    if( found == false )
                        {
                        // The thread is marked busy before BeginTask runs, with "PROCSERVER" and
                        // the machine name as user and workstation and zero process and task ids.
                        WorkerThread newThread = new WorkerThread( this, this.service );
                        try
                            {
                            this.busyThreadsController.AddBusyThread( newThread );
                            newThread.BeginTask( "PROCSERVER", PalEnvironment.get_MachineName(), 0, 0, "", taskInfo.get_ObjectName(), taskInfo.get_Parameters(), false, taskInfo, true, false );
                            newThreads.addElement( newThread );
                            }
                        catch( Throwable e )
                            {
                            this.service.WriteLogMessage( LogMessageType.Error, new StringBuffer( "An error occurred starting a repetitive task with object '" ).append( taskInfo.get_ObjectName() ).append( "'." ).toString(), e );
                            // The busy mark is undone, and the task is left out of the new array,
                            // so it has no thread until the next call.
                            this.busyThreadsController.RemoveBusyThread( newThread );
                            }
                        }
                    }
                }
            // Every old thread left unclaimed ends after its current task instead of being
            // aborted.
            for( i = 0; i < this.repetitiveTasksThreads.length; i++ )
                if( this.repetitiveTasksThreads[i] != null )
                    {
                    this.stopingThreads.addElement( this.repetitiveTasksThreads[i] );
                    this.repetitiveTasksThreads[i].AbortWhenTaskEnds();
                    }

            this.repetitiveTasksThreads = new WorkerThread[newThreads.size()];
            for( i = 0; i < this.repetitiveTasksThreads.length; i++ )
                this.repetitiveTasksThreads[i] = (WorkerThread)newThreads.elementAt( i );
            }
        finally { this.accessMutex.Release(); }
        }


    /**
     * Returns false only when the pool has no idle thread and no free slot. When processId and
     * taskId are both zero, the arguments are ignored and a pending task for the configured
     * capabilities is dequeued from the knowledge base. If none is found the reserved thread is
     * released and true is still returned.
     */
    public boolean BeginTask( String userName, String workstation, int processId, int taskId, String capability, String programName, String[] arguments, boolean outputFile ) throws ProcessServerException
    	{
        this.accessMutex.Adquire();
        try
            {
            // GetNotBusyThread has already marked the returned thread busy, so every path that
            // starts no task must release it through RemoveBusyThread.
            WorkerThread thread = this.busyThreadsController.GetNotBusyThread();
            if( thread == null )
                return( false );


            try
                {
                if( processId == 0 && taskId == 0 )
                    {
                    WorkerTask task;
                    try
                        { task = this.service.get_KnowledgeBaseProxy().DequeueTask( this.service.get_Configuration().get_Capabilites() ); }
                    catch( Throwable e )
                        {
                        // A dequeue failure is logged and handled like an empty queue.
                        this.service.WriteLogMessage( LogMessageType.Error, "An error occurred trying to dequeue a pending task.", e );
                        task = null;
                        }
                    if( task == null )
                        this.RemoveBusyThread( thread, false, false );
                    else
						thread.BeginTask( task.get_UserName(), task.get_Workstation(), task.get_ProcessId(), task.get_TaskId(), task.get_Capability(), task.get_ProgramName(), task.get_Arguments(), task.get_OutputFile(), null, true, true );
                    }
                else
					thread.BeginTask( userName, workstation, processId, taskId, capability, programName, arguments, outputFile, null, true, false );
                }
            catch( Throwable e )
                {
                // A thread that could not begin the task is released, as SetRepetitiveTasks does.
                this.RemoveBusyThread( thread, false, false );
                throw e;
                }
            }
        finally { this.accessMutex.Release(); }
        return( true );
    	}


    /**
     * Returns InvalidTask when no thread holds the task. It searches again while the thread's own
     * abort returns InvalidTask, because the task may have moved to another thread in the
     * meantime. Any other result is returned.
     */
    public int AbortTask( int processId, int taskId ) throws ProcessServerException, PalCrossDomainException
        {
        // Each pass rescans all three groups under the mutex, then calls the thread's own abort
        // with the mutex released.
        while( true )
            {
            this.accessMutex.Adquire();
            WorkerThread abortThread = null;
            try
                {
                // Pool threads are searched first, so if two threads report the same ids, the pool
                // thread is the one aborted.
                for( int i = 0; i < this.threadCount; i++ )
                    {
                    WorkerThread thread = this.threads[i];
                    if( thread != null )
                        if( thread.IsTask( processId, taskId ) == true )
                            {
                            abortThread = thread;
                            break;
                            }
                    }

                if( abortThread == null )
                    {
                    for( int i = 0; i < this.repetitiveTasksThreads.length; i++ )
                        {
                        WorkerThread thread = this.repetitiveTasksThreads[i];
                        if( thread != null )
                            if( thread.IsTask( processId, taskId ) == true )
                                {
                                abortThread = thread;
                                break;
                                }
                        }
                    }

                if( abortThread == null )
                    {
                    for( int i = 0; i < this.stopingThreads.size(); i++ )
                        {
                        WorkerThread thread = (WorkerThread)this.stopingThreads.elementAt( i );
                        if( thread != null )
                            if( thread.IsTask( processId, taskId ) == true )
                                {
                                abortThread = thread;
                                break;
                                }
                        }
                    }
                }
            finally { this.accessMutex.Release(); }

            if( abortThread == null )
                return( AbortTaskResult.InvalidTask );

            int res = abortThread.AbortTask( processId, taskId );
            if( res != AbortTaskResult.InvalidTask )
                return( res );
            }
        }


    /**
     * Only busy threads count, so a thread that still reports the ids of a task it has finished is
     * not matched.
     */
    public boolean IsTaskRunning( int processId, int taskId )
        {
        this.accessMutex.Adquire();
        try
            {
            for( int i = 0; i < this.threadCount; i++ )
                {
                WorkerThread thread = this.threads[i];
                if( thread != null )
                    if( thread.get_ProcessId() == processId && thread.get_TaskId() == taskId && thread.get_Busy() == true )
                        return( true );
                }

            for( int i = 0; i < this.repetitiveTasksThreads.length; i++ )
                {
                WorkerThread thread = this.repetitiveTasksThreads[i];
                if( thread != null )
                    if( thread.get_ProcessId() == processId && thread.get_TaskId() == taskId && thread.get_Busy() == true )
                        return( true );
                }

            for( int i = 0; i < this.stopingThreads.size(); i++ )
                {
                WorkerThread thread = (WorkerThread)this.stopingThreads.elementAt( i );
                if( thread != null )
                    if( thread.get_ProcessId() == processId && thread.get_TaskId() == taskId && thread.get_Busy() == true )
                        return( true );
                }
            }
        finally { this.accessMutex.Release(); }

        return( false );
        }


    /**
     * Every pool thread and repetitive thread is asked to end after its current task; they stay in
     * their arrays. A failure on one thread is ignored so the rest are still reached.
     */
    public void AbortThreadsWhenTaskEnds()
        {
        this.accessMutex.Adquire();
        try
            {
            for( int i = 0; i < this.threadCount; i++ )
                {
                WorkerThread thread = this.threads[i];
                if( thread != null )
                    {
                    try
                        { thread.AbortWhenTaskEnds(); }
                    catch( Throwable e )
                        { }
                    }
                }
            for( int i = 0; i < this.repetitiveTasksThreads.length; i++ )
                {
                WorkerThread thread = this.repetitiveTasksThreads[i];
                if( thread != null )
                    {
                    try
                        { thread.AbortWhenTaskEnds(); }
                    catch( Throwable e )
                        { }
                    }
                }
            }
        finally { this.accessMutex.Release(); }
        }


    /**
     * Undoes AbortThreadsWhenTaskEnds when a safe stop is resumed. Threads that ended meanwhile are
     * created again when they are next needed.
     */
    public void CancelAbortThreadsWhenTaskEnds()
        {
        this.accessMutex.Adquire();
        try
            {
            // An exception from one thread is not caught here; it stops the loops and reaches the
            // caller after the mutex is released.
            for( int i = 0; i < this.threadCount; i++ )
                if( this.threads[i] != null )
                    this.threads[i].CancelAbortWhenTaskEnds();
            for( int i = 0; i < this.repetitiveTasksThreads.length; i++ )
                if( this.repetitiveTasksThreads[i] != null )
                    this.repetitiveTasksThreads[i].CancelAbortWhenTaskEnds();
            }
        finally { this.accessMutex.Release(); }
        }


    /**
     * Takes one thread at a time under the mutex, clears its slot, and aborts it with the mutex
     * released. It repeats until the pool, the repetitive set and the stopping list hold no
     * thread.
     */
    public void StopThreads()
        {
        boolean more = true;
        while( more == true )
            {
            WorkerThread abortThread = null;
            this.accessMutex.Adquire();
            try
                {
                for( int i = 0; i < this.threadCount; i++ )
                    {
                    WorkerThread thread = this.threads[i];
                    if( thread != null )
                        {
                        abortThread = thread;
                        // Clearing the slot before the abort makes the next pass pick another
                        // thread, so the loop ends.
                        this.threads[i] = null;
                        break;
                        }
                    }

                if( abortThread == null )
                    {
                    for( int i = 0; i < this.repetitiveTasksThreads.length; i++ )
                        {
                        WorkerThread thread = this.repetitiveTasksThreads[i];
                        if( thread != null )
                            {
                            abortThread = thread;
                            this.repetitiveTasksThreads[i] = null;
                            break;
                            }
                        }
                    }

                if( abortThread == null )
                    for( int i = 0; i < this.stopingThreads.size(); i++ )
                        {
                        WorkerThread thread = (WorkerThread)this.stopingThreads.elementAt( i );
                        if( thread != null )
                            {
                            abortThread = thread;
                            this.stopingThreads.removeElementAt( i );
                            break;
                            }
                        }
                }
            finally { this.accessMutex.Release(); }
            if( abortThread != null )
                {
                try
                    { abortThread.AbortThread(); }
                catch( Throwable e )
                    { }
                }
            else
                more = false;
            }
        this.accessMutex.Adquire();
        try
            {
            // The threads array keeps its length, so the pool size is unchanged, and a threadCount
            // of zero makes AddThread refill from slot 0.
            this.repetitiveTasksThreads = new WorkerThread[0];
            this.threadCount = 0;
            }
        finally { this.accessMutex.Release(); }
        }


    /**
     * Each thread is offered the update until one returns true for these ids; if none does, the
     * call returns without effect. This scan runs over the whole threads array rather than up to
     * threadCount.
     */
    public void UpdateTaskDescription( int processId, int taskId, String taskDescription ) throws ProcessServerException, NotLoadedException, PalCrossDomainException
        {
        this.accessMutex.Adquire();
        try
            {

            for( int i = 0; i < this.threads.length; i++ )
                {
                WorkerThread thread = this.threads[i];
                if( thread != null )
                   if( thread.UpdateTaskDescription( processId, taskId, taskDescription ) == true )
                        return;
                }

            for( int i = 0; i < this.repetitiveTasksThreads.length; i++ )
                {
                WorkerThread thread = this.repetitiveTasksThreads[i];
                if( thread != null )
                    if( thread.UpdateTaskDescription( processId, taskId, taskDescription ) == true )
                        return;
                }

            for( int i = 0; i < this.stopingThreads.size(); i++ )
                {
                WorkerThread thread = (WorkerThread)this.stopingThreads.elementAt( i );
                if( thread != null )
                    if( thread.UpdateTaskDescription( processId, taskId, taskDescription ) == true )
                        return;
                }
            }
        finally { this.accessMutex.Release(); }
        }


    /**
     * Same search order and stop-at-first-match rule as UpdateTaskDescription.
     */
    public void UpdateTaskPercentage( int processId, int taskId, int taskPercentage ) throws ProcessServerException, NotLoadedException, PalCrossDomainException
        {
        this.accessMutex.Adquire();
        try
            {
            for( int i = 0; i < this.threads.length; i++ )
                {
                WorkerThread thread = this.threads[i];
                if( thread != null )
                    if( thread.UpdateTaskPercentage( processId, taskId, taskPercentage ) == true )
                        return;
                }

            for( int i = 0; i < this.repetitiveTasksThreads.length; i++ )
                {
                WorkerThread thread = this.repetitiveTasksThreads[i];
                if( thread != null )
                    if( thread.UpdateTaskPercentage( processId, taskId, taskPercentage ) == true )
                        return;
                }

            for( int i = 0; i < this.stopingThreads.size(); i++ )
                {
                WorkerThread thread = (WorkerThread)this.stopingThreads.elementAt( i );
                if( thread != null )
                    if( thread.UpdateTaskPercentage( processId, taskId, taskPercentage ) == true )
                        return;
                }
            }
        finally { this.accessMutex.Release(); }
        }


    /**
     * Each thread in the three groups is asked to save; a failure is logged with the thread's
     * invocation string and the loop continues.
     */
    public void SaveTasksData()
        {
        this.accessMutex.Adquire();
        try
            {
            for( int i = 0; i < this.threads.length; i++ )
                {
                WorkerThread thread = this.threads[i];
                if( thread != null )
                    {
                    try
                        { thread.SaveTaskData(); }
                    catch( Throwable e )
                        { this.service.WriteLogMessage( LogMessageType.Error, new StringBuffer( "An error occurred saving data of task '" ).append( thread.GetInvocationString() ).append( "'." ).toString(), e ); }
                    }
                }

            for( int i = 0; i < this.repetitiveTasksThreads.length; i++ )
                {
                WorkerThread thread = this.repetitiveTasksThreads[i];
                if( thread != null )
                    {
                    try
                        { thread.SaveTaskData(); }
                    catch( Throwable e )
                        { this.service.WriteLogMessage( LogMessageType.Error, new StringBuffer( "An error occurred saving data of task '" ).append( thread.GetInvocationString() ).append( "'." ).toString(), e ); }
                    }
                }

            for( int i = 0; i < this.stopingThreads.size(); i++ )
                {
                WorkerThread thread = (WorkerThread)this.stopingThreads.elementAt( i );
                try
                    { thread.SaveTaskData(); }
                catch( Throwable e )
                    { this.service.WriteLogMessage( LogMessageType.Error, new StringBuffer( "An error occurred saving data of task '" ).append( thread.GetInvocationString() ).append( "'." ).toString(), e ); }
                }
            }
        finally { this.accessMutex.Release(); }
        }


    /**
     * The log line is written only when CreateThread returns true; repetitive threads stay in
     * their slots either way.
     */
    public void ReviveDeadRepetitiveThreads()
        {
        this.accessMutex.Adquire();
        try
            {
            for( int i = 0; i < this.repetitiveTasksThreads.length; i++ )
                {
                WorkerThread workerThread = this.repetitiveTasksThreads[i];
                if( workerThread != null )
                    if( workerThread.CreateThread( true, true, true ) == true )
                        this.service.WriteLogMessage( LogMessageType.Information, new StringBuffer( "The thread for '" ).append( workerThread.GetInvocationString() ).append( "' was dead. A new thread was created." ).toString() );
                }
            }
        finally { this.accessMutex.Release(); }
        }


    /**
     * Takes the pool mutex; the controller ignores a thread that is already busy, so repeated
     * calls count it once.
     */
    public void AddBusyThread( WorkerThread thread )
        {
        this.accessMutex.Adquire();
        try
            {this.busyThreadsController.AddBusyThread( thread ); }
        finally
            { this.accessMutex.Release(); }
        }


    /**
     * The controller ignores a thread that is not busy, so a second release does not change the
     * busy count. This method takes no pool mutex.
     */
    public void RemoveBusyThread( WorkerThread thread, boolean updateLoadIndicator, boolean addOneToFinishedTasks ) throws ProcessServerException
        {
        this.busyThreadsController.RemoveBusyThread( thread );
        if( addOneToFinishedTasks == true )
            this.finishedTasks++;
        if( updateLoadIndicator == true )
            this.service.UpdateLoadIndicator( false );
        }
        

    /**
     * Removing a thread that is not in the stopping list has no effect, and no finished task is
     * counted.
     */
    public void NotifyThreadEnds( WorkerThread thread ) throws ProcessServerException
        {
        this.stopingThreads.removeElement( thread );
        this.RemoveBusyThread( thread, false, false );
        }


    /**
     * The caller must hold the pool mutex. Example: pool size 4 with threadCount 4 returns null;
     * with threadCount 2 the new thread goes into slot 2 and the count becomes 3.
     */
    private WorkerThread AddThread()
        {
        if( this.threadCount >= this.threads.length )
            return( null );

        WorkerThread thread = new WorkerThread( this, this.service );
        this.threads[this.threadCount] = thread;
        this.threadCount++;
        return( thread );
        }


    /**
     * Matches by the id of the underlying thread; returns null when no thread in the three groups
     * has it.
     */
    public final WorkerThread get_Item( long threadId )
        {
        this.accessMutex.Adquire();
        try
            {
            for( int i = 0; i < this.threads.length; i++ )
                {
                WorkerThread workerThread = this.threads[i];
                if( workerThread != null )
                    if( workerThread.get_Thread().get_Id() == threadId )
                        return( workerThread );
                }

            for( int i = 0; i < this.repetitiveTasksThreads.length; i++ )
                {
                WorkerThread workerThread = this.repetitiveTasksThreads[i];
                if( workerThread != null )
                    if( workerThread.get_Thread().get_Id() == threadId )
                        return( workerThread );
                }

            for( int i = 0; i < this.stopingThreads.size(); i++ )
                {
                WorkerThread workerThread = (WorkerThread)this.stopingThreads.elementAt( i );
                if( workerThread != null )
                    if( workerThread.get_Thread().get_Id() == threadId )
                        return( workerThread );
                }
            }
        finally { this.accessMutex.Release(); }
        return( null );
        }


    /**
     * Equal when both are the same object, or when object names match and the parameters are equal
     * element by element in order. Example: parameters a,b and b,a are not equal.
     */
    private boolean EqualRepetitiveTask( RepetitiveTaskInfo taskInfo, RepetitiveTaskInfo existingTaskInfo )
        {
        if( taskInfo == existingTaskInfo )
            return( true );

        if( taskInfo.get_ObjectName().equals( existingTaskInfo.get_ObjectName() ) == true && taskInfo.get_Parameters().length == existingTaskInfo.get_Parameters().length )
            {
            for( int i = 0; i < taskInfo.get_Parameters().length; i++ )
                if( taskInfo.get_Parameters()[i].equals( existingTaskInfo.get_Parameters()[i] ) == false )
                    return( false );
            return( true );
            }

        return( false );
        }


    public final int get_ThreadCount() { return( this.threadCount ); }

    public final int get_BusyThreadCount() { return( this.busyThreadsController.get_BusyThreadCount() ); }

    /**
     * Counts empty slots plus idle threads without taking the mutex, reading one array reference.
     * Example: pool size 4 with two threads created, one busy, gives 3.
     */
    public final int get_EmptyThreadCount()
        {
        WorkerThread[] threadsArray = this.threads;
        if( threadsArray == null )
            return( 0 );
        int emptyCount = 0;
        for( int i = 0; i < threadsArray.length; i++ )
            {
            WorkerThread thread = threadsArray[i];
            if( thread == null )
                emptyCount++;
            else
                if( thread.get_Busy() == false )
                    emptyCount++;
            }
        return( emptyCount );
        }

    public final int get_StoppingThreadCount() { return( this.stopingThreads.size() ); }

    /**
     * True only when every slot holds a busy thread.
     */
    public final boolean get_IsFull()
        {
        if( this.get_EmptyThreadCount() == 0 )
            return( true );
        return( false );
        }

    public final int get_FinishedTasks() { return( this.finishedTasks ); }

    /**
     * The number of slots, not the number of threads created.
     */
    public final int get_PoolSize() { return( this.threads.length ); }

    public PalMutex get_AccessMutex() { return( this.accessMutex ); }



    /**
     * Sets each thread's busy flag and keeps the busy count in step with it, changing both under
     * this object's monitor.
     */
    private class BusyThreadsController
        {
        private WorkerThreadPool threadPool;

        /**
         * Volatile so get_BusyThreadCount sees the latest count without taking the monitor.
         */
        private volatile int busyThreadCount;


        public BusyThreadsController( WorkerThreadPool threadPool )
            {
            this.threadPool = threadPool;
            this.busyThreadCount = 0;
            }


        /**
         * Prefers the first thread that is neither busy nor aborting, calling CreateThread on it
         * before use; otherwise it adds a thread in a free slot. The result is marked busy, or
         * null is returned when the pool is full. The whole method holds this monitor, so two
         * concurrent callers cannot pick the same idle thread.
         */
        public WorkerThread GetNotBusyThread()
            {
            synchronized( this )
                {
                threadPool.accessMutex.Adquire();
                WorkerThread selectedThread = null;
                try
                    {
                    for( int i = 0; i < this.threadPool.threads.length; i++ )
                        {
                        WorkerThread checkThread = this.threadPool.threads[i];
                        if( checkThread != null )
                            if( checkThread.get_Busy() == false && checkThread.get_Aborting() == false )
                                {
                                selectedThread = checkThread;
                                selectedThread.CreateThread( false, false, true );
                                break;
                                }
                        }
                    if( selectedThread == null )
                        selectedThread = this.threadPool.AddThread();
                    }
                finally { this.threadPool.accessMutex.Release(); }

                if( selectedThread != null )
                    this.AddBusyThread( selectedThread );
                return( selectedThread );
                }
            }


        /**
         * Only a thread not yet busy is marked and counted.
         */
        public void AddBusyThread( WorkerThread thread )
            {
            if( thread.get_Busy() == false )
                synchronized( this )
                    {
                    thread.SetBusyInternal( true );
                    this.busyThreadCount++;
                    }
            }


        /**
         * Only a busy thread is cleared and uncounted.
         */
        public void RemoveBusyThread( WorkerThread thread )
            {
            if( thread.get_Busy() == true )
                synchronized( this )
                    {
                    thread.SetBusyInternal( false );
                    this.busyThreadCount--;
                    }
            }


        public final int get_BusyThreadCount() { return( busyThreadCount ); }
        }
    }
