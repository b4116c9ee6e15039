package Dlya.Pal.Threading;

import java.util.Hashtable;

/**
 * PAL thread class
 */
public class PalThread
{
    /**
     * Java thread instance
     */
    private Thread thread;
        
    /**
     * Thread start class
     */
    private IPalThreadStart threadStart;
    
    /**
     * Threads to abort
     */
    private static java.util.Hashtable threadsToAbort = new Hashtable();
    
    /**
     * Constructor
     * @param threadStart   Thread start method or function
     * @param isBackground  Whether the new created thread is a daemon thread that does not keep the JVM alive
     * @param priority      Priority of the thread
     */
    public PalThread(IPalThreadStart threadStart, boolean isBackground, int priority)
    {
        // Priority mapping by PalThreadPriority value: 0 to 10, 1 to (10+5)/2=7, 2 to 5, 3 to
        // (1+5)/2=3, 4 to 1. Any other value keeps the priority inherited from the creating
        // thread.
        this.threadStart = threadStart;
        // The invoker clears any abort mark for this thread before running the start function.
        this.thread = new Thread(new ThreadInvoker(this));
        this.thread.setDaemon(isBackground);
        
        switch ( priority )
        {
            case PalThreadPriority.Highest:
                this.thread.setPriority(Thread.MAX_PRIORITY);
                break;
                
            case PalThreadPriority.AboveNormal:
                this.thread.setPriority((Thread.MAX_PRIORITY + Thread.NORM_PRIORITY) / 2);
                break;
                
            case PalThreadPriority.Normal:
                this.thread.setPriority(Thread.NORM_PRIORITY);
                break;
 
            case PalThreadPriority.BelowNormal:
                this.thread.setPriority((Thread.MIN_PRIORITY + Thread.NORM_PRIORITY) / 2);
                break;
                
            case PalThreadPriority.Lowest:
                this.thread.setPriority(Thread.MIN_PRIORITY);
                break;
        }        
    }
    
    /**
     * Starts thread execution
     */
    public void Start()
    {
        // A thread can only be started once. A second call throws IllegalThreadStateException.
        this.thread.start();
    }
    
    /**
     * Mark thread to abort ASAP
     */
    public void MarkMustAbort()
    {
        // Abort marks are cooperative. The thread stops only if its own code polls MustAbort.
        synchronized ( threadsToAbort )
        {
            Long id = new Long(this.thread.getId());
            if ( !threadsToAbort.containsKey(id) )
            {
                threadsToAbort.put(id, id);
            }
        }
    }
    
    /**
     * Mark thread to abort
     * @param interrupt Whether the thread must be interrupted
     */
    public void Abort(boolean interrupt)
    {
        Long id;
        
        id = new Long(this.thread.getId());
        // Hashtable methods synchronize on the table itself, so this put is atomic with the other
        // locked accesses.
        threadsToAbort.put(id, id);
        
        try
        {
            // Interrupting wakes the thread from wait, sleep or join, so it can notice the mark
            // sooner.
            if ( interrupt )
                this.thread.interrupt();
        }
        catch ( Exception ex )
        {                
        }
    }
    
    /**
     * Informs if a exception (or one of its internal exceptions)
     * is a thread abort exception
     * @param e Exception to test
     */
    public static boolean IsAbortException(Throwable e)
    {
        Throwable exc;
        
        exc = e;
        // Walks the cause chain. A RuntimeException wrapping an InterruptedException, as thrown by
        // Sleep, counts as an abort.
        while ( exc != null )
        {
            if ( exc instanceof java.lang.ThreadDeath
                || exc instanceof java.lang.InterruptedException 
                || exc instanceof java.nio.channels.ClosedByInterruptException )
            {
                return true;
            }
            
            exc = exc.getCause();
        }
        
        return false;
    }
    
    /**
     * Take a value indicating whether the current
     * thread must abort ASAP
     */
    public static boolean MustAbort()
    {
        boolean ret;
        
        synchronized ( threadsToAbort )
        {
            // Checks the calling thread, not the thread of any particular instance.
            ret = threadsToAbort.containsKey(new java.lang.Long(Thread.currentThread().getId()));
        }
        
        return ret;
    }
    
    /**
     * Waits the thread end
     * @param millisecondsTimeout Number of milliseconds to wait until returning
     * @return Whether the thread has ended
     */
    public boolean Join(int millisecondsTimeout)
    {
        try
        {
            // join(0) waits without a time limit.
            this.thread.join(millisecondsTimeout);
        }
        catch ( InterruptedException e )
        {                
        }
        
        // The interrupt is swallowed. The result reflects only whether the thread really ended.
        return !this.thread.isAlive();
    }

    /**
     * Suspends a thread
     * @param milliseconds  Milliseconds to sleep the current thread
     */
    public static void Sleep(int milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch ( InterruptedException e )
        {
            // The interrupt is turned unchecked. IsAbortException still finds it through the
            // cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * Start java thread
     */
    private void ThreadStart()
    {
        this.threadStart.ThreadStart();
    }
    
    /**
     * @return the currentThreadId
     */
    public static long get_CurrentThreadId()
    {
        return Thread.currentThread().getId();
    }

    /**
     * @return the id
     */
    public final long get_Id()
    {
        return thread.getId();
    }
    
    /**
     * @return a value indicating whether the thread is currently running 
     */
    public final boolean get_IsAlive()
    {
        return this.thread.isAlive();
    }    

    /**
     * Check if an exception tree has an interrupted exception on it
     * @param e Exception to test
     */
    public static final boolean CheckInterruptedException(Throwable e)
    {
        Throwable th;
        
        th = e;
        while ( th != null )
        {
            // Unlike IsAbortException, ThreadDeath is not counted here.
            if ( th instanceof java.lang.InterruptedException
                || th instanceof java.nio.channels.ClosedByInterruptException )
            {
                return true;
            }
            
            th = th.getCause();
        }
        
        return false;
    }
    
    //***************************************************************************************************************
    //***************************************************************************************************************
    //***************************************************************************************************************
            
    /**
     * Thread invoker class implementation
     */
    private class ThreadInvoker implements Runnable
    {
        /**
         * Thread with the function to execute
         */
        private PalThread thread;
        
        /**
         * Thread invoker constructor
         * @param palThread Thread with function to execute
         */
        public ThreadInvoker(PalThread palThread)
        {
            this.thread = palThread;
        }
        
        /**
         * Interface function for the thread
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            // A mark set before the thread started is removed here, so only marks made while it
            // runs take effect.
            synchronized ( PalThread.threadsToAbort )
            {
                Long id = new Long(this.thread.thread.getId());
                PalThread.threadsToAbort.remove(id);
            }
            
            this.thread.ThreadStart();
        }
    }    
}
