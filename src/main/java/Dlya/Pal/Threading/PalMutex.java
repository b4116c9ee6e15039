/*
 * Gives a reentrant Mutex a simpler interface: interrupts become unchecked exceptions, and the
 * owner is reported as a thread id.
 */
package Dlya.Pal.Threading;

//*******************************************************************************************************************
//*******************************************************************************************************************
//*******************************************************************************************************************
public class PalMutex
{
	private Mutex mutex = new Mutex();

	public void Adquire()
	{
		try
		{
			// The owning thread may call this again without blocking. Each call needs its own
			// Release.
			mutex.acquire();
		}
		catch ( InterruptedException e )
		{
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public void Release()
	{
		// Throws Mutex.OwnershipException when the calling thread does not hold the lock.
		mutex.release();
	}
	
	/**
     * Obtém o identificador da thread dona do lock, ou -1 se não houver dono
     */
    public long get_OwnerThreadId()
    {
        Thread th;
        
        th = this.mutex.get_Owner();
        if ( th == null )
        {
            // -1 stands for an unowned lock.
            return -1;
        }
        else
        {
            return th.getId();
        }
    }      
}
