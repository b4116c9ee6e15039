/*
 * Shares one WorkerWaitProcess per process id among all callers waiting for that process, so only
 * the first caller registers the wait with the knowledge base. NotifyEndProcess removes the entry
 * and signals its waiters. The Vector is searched and changed under the controller's monitor.
 */
package Dlya.ProcessServer.Worker.Service;

import Dlya.Pal.Remoting.PalCrossDomainException;
import Dlya.ProcessServer.Common.NotLoadedException;
import Dlya.ProcessServer.Common.ProcessServerException;
import Dlya.ProcessServer.Common.RegisterWaitProcessResult;

import java.util.Vector;

public class WorkerWaitProcessController
    {
    private Vector waitProcesses;
    private WorkerService service;


    public WorkerWaitProcessController( WorkerService service )
        {
        this.service = service;
        this.waitProcesses = new Vector();
        }


    /**
     * The entry is found or created under the monitor, while registration and the wait itself run
     * outside it, so other waiters and NotifyEndProcess are not blocked. Example: two callers wait
     * on process 7; the first creates the entry and registers it, and the second finds that entry
     * and waits on it without registering.
     */
    public boolean WaitProcess( int processId ) throws ProcessServerException, NotLoadedException, PalCrossDomainException
        {
        WorkerWaitProcess waitProcess;
        boolean mustRegisterInServer;
        synchronized( this )
            {
            waitProcess = null;
            mustRegisterInServer = false;
            for( int i = 0; i < this.waitProcesses.size(); i++ )
                {
                WorkerWaitProcess waitProcessRegistered = (WorkerWaitProcess)this.waitProcesses.elementAt( i );
                if( waitProcessRegistered.get_ProcessId() == processId )
                    {
                    waitProcess = waitProcessRegistered;
                    break;
                    }
                }

            if( waitProcess == null )
                {
                waitProcess = new WorkerWaitProcess( this.service, processId );
                this.waitProcesses.addElement( waitProcess );
                mustRegisterInServer = true;
                }
            }

        if( mustRegisterInServer == true )
            {
            RegisterWaitProcessResult registerWaitProcessResult;
            try
                { registerWaitProcessResult = this.service.get_KnowledgeBaseProxy().RegisterWaitProcess( this.service.get_Configuration().get_Port(), processId ); }
            catch( Throwable e )
                {
                // An entry that is not registered is dropped, so the next waiter registers again.
                this.waitProcesses.removeElement( waitProcess );
                throw e;
                }
            // The process has already ended, so the entry is dropped and its result returned
            // without waiting; waiters that joined the entry meanwhile are signalled.
            if( registerWaitProcessResult.get_NeedWait() == false )
                {
                this.waitProcesses.removeElement( waitProcess );
                waitProcess.Signal( registerWaitProcessResult.get_ProcessHasErrors() );
                return( !registerWaitProcessResult.get_ProcessHasErrors() );
                }
            }
        return( waitProcess.Wait() );
        }


    /**
     * Returns true when waiters were registered for this id, false otherwise. Removing the entry
     * means a later WaitProcess for the same id registers again.
     */
    public boolean NotifyEndProcess( int processId, boolean processHasErrors )
        {
        synchronized( this )
            {
            for( int i = 0; i < this.waitProcesses.size(); i++ )
                {
                WorkerWaitProcess waitProcess = (WorkerWaitProcess)this.waitProcesses.elementAt( i );
                if( waitProcess.get_ProcessId() == processId )
                    {
                    this.waitProcesses.removeElementAt( i );
                    waitProcess.Signal( processHasErrors );
                    return( true );
                    }
                }
            }
        return( false );
        }
    }
