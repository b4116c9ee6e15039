package Dlya.Pal.Threading;

//*******************************************************************************************************************
//*******************************************************************************************************************
//*******************************************************************************************************************
/**
 *  A Mutex is a mutual exclusion mechanism that supports reentrant
 *  locks. It can be used to guarantee that only one thread at a time 
 *  will have a lock on a given resource. 
 *  To create a critical section using a Mutex:
 * <br>
 *  1.  Construct a  Mutex
 *  <br>
 *  2.  acquire() the lock before accessing the object or resource.
 *  <br>
 *  3.  release() the lock  after access. 
 *  <PRE>
 *  Example:
 *  <code> 
 *  class X {
 *    Mutex myLock = new Mutex();
 *    ...
 *    public void x() {  // only one thread can execute at a time
 *      myLock.acquire();
 *      try {
 *        doSomething();
 *      }
 *      finally {
 *        myLock.release();
 *      }
 *    }
 *  }
 *  </code>
 *  </PRE>
 *
 * The attempt to acquire the lock succeeds if the lock is free or
 * already held by the current thread, and otherwise blocks the current thread.
 * <p>
 * A failure to release() a lock before a thread terminates means that
 * no other threads will be able to unblock (except on interruption)
 * waiting to acquire this lock. For example, you might use
 * try/finally to guarantee release.
**/

public class Mutex
{
  //*****************************************************************************************************************
  //*****************************************************************************************************************
  //*****************************************************************************************************************  
  /** Holder is identity-based. **/
  private Thread owner_ = null;
  
  /**  The number of times current holder has re-acquired lock.  **/
  private int    holds_ = 0;
  
  /**
   *  Create a Mutex in unlocked state.
  **/
  public Mutex()
  {}
  
  
  /**
   * Acquire the lock, blocking current thread until so.
   * @exception InterruptedException if current Thread is interrupted while waiting.
  **/  
  public synchronized void acquire() throws InterruptedException
  {
    // Loops because a woken thread can lose the lock to another acquirer before it runs.
    while ( !acquire_without_blocking() )
    {
      // wait releases this monitor, so the owner can enter release() and notify.
      wait();
    }
  }
  
  
  /** 
   * Acquire the lock, blocking current thread until so. While waiting,
   * availability of the lock is re-checked at least every timeout milliseconds.
   *  @param timeout The maximum time in milliseconds of each single wait.
   *  @exception InterruptedException if current Thread is interrupted while waiting.
  **/
  public synchronized void acquire(long timeout)
    throws InterruptedException
  {
    while (!acquire_without_blocking())
    {
       // The timeout bounds each single wait, not the total time. The method only returns once the
       // lock is held, or by throwing on interrupt.
       wait(timeout);
    }
  }
  
  
  /**
   *  Acquire the sync only if the resource is available at the time of call, 
   *  or if the caller can reenter the resource.
   *  @return true if the lock is acquired false if the lock is not acquired
  **/
  public synchronized boolean acquire_without_blocking()
  {
    // Ownership is by thread identity. The same thread reentering only adds a hold.
    Thread current = Thread.currentThread(); 
    
    if (owner_ == null)
    {
      owner_ = current;
      // A fresh owner starts with one hold.
      holds_ = 1;
      return true;
    }
    else if (owner_ == current)
    {
      // Reentry: every acquire must be matched by one release.
      ++holds_;
      return true;
    }
    else
      return false;
  }
  
  
  /**
   *  Release the lock.
   *  @exception OwnershipException if the thread calling release is not the holder of the lock
  **/ 
  public synchronized void release()
  {
    // A release by any thread other than the owner is rejected. This includes releasing while
    // unlocked, since owner_ is then null.
    if (owner_ != Thread.currentThread())
    {
      throw new OwnershipException();
    }
    // The lock is freed only when holds reach zero. For example, acquired 3 times, it needs 3
    // releases.
    if (--holds_ <= 0)
    {
      owner_ = null;
      // Wakes one waiter, which re-checks in its acquire loop.
      notify();
    }
  }
  
  
  //*****************************************************************************************************************
  //*****************************************************************************************************************
  //*****************************************************************************************************************
  
  /**
   *  Current owner
   *  @return the current owner of the lock.
  **/ 
  public synchronized Thread get_Owner() 
  {
    // A snapshot only. The owner can change right after this returns.
    return owner_;
  }
  
  
  /**
   * Thrown to indicate a failure to release() a lock, in cases when
   * it is known for sure that the lock would not be permitted, since
   * it is being released by a Thread other than the current holder.
  **/
  public static class OwnershipException extends RuntimeException 
  {
    private static final long serialVersionUID = 0;
    
    /**  Create Exception **/
    public OwnershipException() 
    {
      super("Thread calling release() doesn't own Mutex");
    }
  }  
}

//*******************************************************************************************************************
//*******************************************************************************************************************
//*******************************************************************************************************************
