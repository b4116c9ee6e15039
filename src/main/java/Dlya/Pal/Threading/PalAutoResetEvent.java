/*
 * Wakes one waiting thread per signal, then clears the signal by itself, much like an auto reset
 * event. Set raises a flag and notifies one waiter, and WaitOne blocks until it can consume that
 * flag. All three methods lock the event object itself.
 */
package Dlya.Pal.Threading;

//*******************************************************************************************************************
//*******************************************************************************************************************
//*******************************************************************************************************************

/**
 * Auto reset event
 */
public class PalAutoResetEvent
{
    //***************************************************************************************************************
    //***************************************************************************************************************
    //***************************************************************************************************************    
    
    /**
     * Indica se foi sinalizado o ponto de espera
     */
    private boolean signal;

    //***************************************************************************************************************
    //***************************************************************************************************************
    //***************************************************************************************************************    
    
    /**
     * Construtor
     * @param initialState  Estado inicial
     */
    public PalAutoResetEvent(boolean initialState)
    {
        // When true, the first WaitOne returns at once and consumes the signal.
        this.signal = initialState;
    }
    
    //***************************************************************************************************************
    //***************************************************************************************************************
    //***************************************************************************************************************    
    
    /**
     * Define o resultado para true e libera uma thread que esteja aguardando o resultado
     */
    public void Set()
    {
        // If no thread is waiting, the flag stays true, so the next WaitOne passes at once. Two
        // Set calls before any wait still let only one WaitOne through.
        synchronized ( this )
        {
            this.signal = true;            
            // Only one waiter is woken, which matches that only one can consume the flag.
            this.notify();
        }
    }
    
    /**
     * Espera pelo ponto de espera ser liberado
     */
    public void WaitOne()
    {
        synchronized ( this )
        {
            try
            {
                // A loop rather than a single wait, because a woken thread may find the flag
                // already taken by another waiter, or may wake without any Set.
                while ( !this.signal )
                    this.wait();
                
                // Consuming the signal is what makes the reset automatic. Each Set releases at
                // most one WaitOne.
                this.signal = false;
            }
            catch ( InterruptedException e )
            {
                // An interrupt leaves the flag unchanged and comes out as an unchecked exception,
                // so callers need no throws clause.
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }
    
    /**
     * Reseta o evento para o estado não sinalizado
     */
    public void Reset()
    {
        synchronized ( this )
        {
            // Drops a pending signal, so the next WaitOne blocks until another Set.
            this.signal = false;
        }
    }
}

//*******************************************************************************************************************
//*******************************************************************************************************************
//*******************************************************************************************************************
