/*
 * Blocks a caller until one process ends, either when Signal is called or when a periodic
 * knowledge-base check finds the end, and reports whether the process ended without errors. This
 * object's monitor guards the signaled flag and error result; Signal sets them and wakes every
 * waiter.
 */
package Dlya.ProcessServer.Worker.Service;

import Dlya.Pal.Remoting.PalCrossDomainException;
import Dlya.Pal.Threading.PalSignals;
import Dlya.ProcessServer.Common.LogMessageType;
import Dlya.ProcessServer.Common.NotLoadedException;
import Dlya.ProcessServer.Common.ProcessServerException;

public class WorkerWaitProcess
    {
    private WorkerService service;

    private int processId;
    private volatile boolean processHasErrors;
    /**
     * Once set it stays true, so a later Wait returns at once with the stored error result.
     */
    private boolean signaled;


    public WorkerWaitProcess( WorkerService service, int processId )
        {
        this.service = service;
        this.processId = processId;
        this.signaled = false;
        this.processHasErrors = false;
        }


    /**
     * Returns true when the process ended without errors. The knowledge-base check's first element
     * says whether waiting must go on, and the second whether the process has errors. Only an end
     * found by that check is reported through NotifyEndProcessInternal, after the monitor is left.
     */
    public boolean Wait() throws ProcessServerException, NotLoadedException, PalCrossDomainException
        {
        boolean checkKnowledgeBase = false;
        boolean hasErrors = false;
        synchronized( this )
            {
            boolean signal = false;
            while( signal == false )
                {
                // Wakes up every 120000 ms, or 2 minutes, so a missed end notice is still found by
                // polling. A signal that came before the wait needs no wait.
                if( this.signaled == false )
                    PalSignals.Wait( this, 120000 );
                if( this.signaled == true )
                    {
                    signal = true;
                    hasErrors = this.processHasErrors;
                    }
                else
                    {
                    boolean[] result = this.service.get_KnowledgeBaseProxy().CheckWaitProcess( this.processId );
                    boolean needWait = result[0];
                    hasErrors = result[1];
                    if( needWait == false )
                        {
                        checkKnowledgeBase = true;
                        signal = true;
                        this.service.WriteLogMessage( LogMessageType.Debug, new StringBuffer( "End of wait (check), hasErrors = " ).append( hasErrors ).toString() );
                        }
                    }
                }
            }
        if( checkKnowledgeBase == true )
            this.service.NotifyEndProcessInternal( this.processId, hasErrors, true );
        return( !hasErrors );
        }


    public void Signal( boolean processHasErrors )
        {
        synchronized( this )
            { 
            this.processHasErrors = processHasErrors;
            this.signaled = true;
            PalSignals.PulseAll( this );
            }
        }


    public final int get_ProcessId() { return( processId ); }

    public final boolean get_ProcessHasErrors() { return( processHasErrors ); }
    }
