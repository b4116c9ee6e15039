package Dlya.Pal.ThreadPool;

import java.util.Vector;

/**
 * Static pool of daemon worker threads that all take work from one shared FIFO queue. Threads are
 * created lazily, up to 20, and the workers never exit.
 */
public class PalThreadPool
{    
    /**
     * Thread pool queue
     */
    private static Vector queue = new Vector();
    
    /**
     * Threads pool
     */
    private static Thread [] threads = new Thread[0];
    
    /**
     * Count of busy threads. A task counts from its queueing, so one that a worker has taken from
     * the queue but not started yet is counted too
     */
    private static int busyThreads = 0;

    /**
     * Queues a task to be executed by the thread pool
     * @param task  Task to be executed
     * @param args  Arguments to pass to the task function
     */
    public static synchronized void QueueTask(IPalThreadPoolTask task, Object args)
    {
        // A new worker is only considered when every existing one is busy. With 3 threads and 2
        // busy, the task simply waits in the queue for an idle worker.
        if ( PalThreadPool.busyThreads >= PalThreadPool.threads.length )
        {
            PalThreadPool.CleanDeadThreads();
            // Caps the pool at 20 threads. Past that, tasks stay queued until a worker frees up.
            if ( PalThreadPool.threads.length < 20 )
            {
                PalThreadPool.CreateThread();
            }
        }
        PalThreadPool.AddBusyThread();
        
        //Add the task to the queue
        PalThreadPool.queue.add(new PoolTask(task, args));
        
        //Notify thread
        synchronized ( PalThreadPool.queue )
        {
            // notify needs the queue's monitor. Each queued task wakes at most one waiting worker.
            PalThreadPool.queue.notify();
        }
    }
    
    /**
     * Clean dead threads
     */
    private static synchronized void CleanDeadThreads()
    {
        // Drops threads that are no longer alive, so the cap of 20 is checked against live
        // workers.
        int k = 0;        
        Thread [] newArray;
        
        for ( k = 0; k < PalThreadPool.threads.length; k++ )
        {
            if ( !PalThreadPool.threads[k].isAlive() )
            {
                newArray = new Thread[PalThreadPool.threads.length - 1];
                
                for ( int i = 0; i < k; i++ )
                    newArray[i] = PalThreadPool.threads[i];
                for ( int i = k + 1; i < PalThreadPool.threads.length; i++ )
                    newArray[i - 1] = PalThreadPool.threads[i];
                
                PalThreadPool.threads = newArray;
                // The next thread moved into slot k, so it is checked next.
                k--;
            }
        }
    }
    
    /**
     * Notify a new thread busy in the thread pool
     */
    private static synchronized void AddBusyThread()
    {
        PalThreadPool.busyThreads++;
    }
    
    /**
     * Notify a new thread free in the thread pool
     */
    private static synchronized void RemoveBusyThread()
    {
        PalThreadPool.busyThreads--;
    }
    
    /**
     * Creates a new thread pool thread
     */
    private static synchronized void CreateThread()
    {
        // The array grows by one slot per new thread. It is swapped in before start, so
        // threads.length already counts the new worker.
        Thread [] newArray = new Thread[PalThreadPool.threads.length + 1];
        Thread t;
        
        //Copy threads to new array
        for ( int i = 0; i < PalThreadPool.threads.length; i++ )
        {
            newArray[i] = PalThreadPool.threads[i];
        }
        PalThreadPool.threads = newArray;
        
        //Creates the thread
        t = new Thread(new ThreadStart());
        // Daemon so idle workers never keep the JVM alive.
        t.setDaemon(true);
        newArray[newArray.length - 1] = t;
        
        //Starts thread
        t.start();
    }
    
    //***************************************************************************************************************
    //***************************************************************************************************************
    //***************************************************************************************************************
    
    // inner class generated to support the PalThreadPool class
    /**
     * Thread start and loop
     */
    private static class ThreadStart implements Runnable
    {
        /**
         * The worker loop never returns. It takes one task at a time and runs it outside the queue
         * lock.
         */
        public void run()
        {
            PoolTask task = null;
            
            while ( true )
            {
                //Get a task from queue
                synchronized ( PalThreadPool.queue )
                {
                    task = null;
                    // The queue is re-checked after every wake. A spurious wakeup, or a task taken
                    // first by another worker, just leads back to waiting.
                    while ( task == null )
                    {
                        if ( PalThreadPool.queue.size() > 0 )
                        {
                            task = (PoolTask) PalThreadPool.queue.elementAt(0);
                            PalThreadPool.queue.removeElementAt(0);
                        }
                        else
                        {
                            try
                            {
                                // Interrupts are ignored and the worker keeps waiting.
                                PalThreadPool.queue.wait();
                            }
                            catch ( InterruptedException e )
                            {
                            }
                        }                            
                    }
                }
                
                //Execute task
                try
                {
                    // Exceptions thrown by a task are discarded, so one failing task does not end
                    // its worker. Errors still escape and end the thread.
                    task.get_Task().Execute(task.get_Args());                    
                }
                catch ( Exception e )
                {
                }
                finally
                {
                    // finally keeps the busy count balanced even when the task throws.
                    PalThreadPool.RemoveBusyThread();
                }
            }            
        }
    }
    
    //***************************************************************************************************************
    //***************************************************************************************************************
    //***************************************************************************************************************

    /**
     * Task stored into the thread pool queue
     */
    private static class PoolTask
    {
        /**
         * Task to be executed
         */
        private IPalThreadPoolTask task;
        
        /**
         * Task arguments
         */
        private Object args;
    
        /**
         * Constructor
         * @param task  Task object
         * @param args  Parameters to pass to the task function
         */
        public PoolTask(IPalThreadPoolTask task, Object args)
        {
            this.task = task;
            this.args = args;            
        }

        /**
         * @return the task
         */
        public IPalThreadPoolTask get_Task()
        {
            return this.task;
        }

        /**
         * @return the args
         */
        public Object get_Args()
        {
            return this.args;
        }
    }
}
