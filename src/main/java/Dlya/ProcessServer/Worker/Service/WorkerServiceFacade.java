/*
 * Gives task code a narrow remote view of one WorkerService: each method forwards its arguments
 * unchanged to that service. WriteLogErrorMessage fixes the log message type to Error.
 */
package Dlya.ProcessServer.Worker.Service;

import Dlya.Pal.Remoting.PalRemoteObject;
import Dlya.ProcessServer.Common.IServiceFacade;
import Dlya.ProcessServer.Common.LogMessageType;

import java.rmi.RemoteException;

public class WorkerServiceFacade extends PalRemoteObject implements IServiceFacade
{
	private static final long serialVersionUID = 0;

	/**
	 * Set once in the constructor; every call is delegated to it.
	 */
	private WorkerService service;

	public WorkerServiceFacade(WorkerService serviceArg) throws RemoteException
	{
		service = serviceArg;
	}

	public void UpdateTaskDescription(String desc)
	{
		service.UpdateTaskDescription(desc);
	}

	public void UpdateTaskPercentage(int percentage)
	{
		service.UpdateTaskPercentage(percentage);
	}

	public boolean WaitProcess(int processId)
	{
		return service.WaitProcess(processId);
	}

	public int[] GetCurrentTaskId()
	{
		return service.GetCurrentTaskId();
	}

	public void WriteLogErrorMessage(String msg)
	{
		// Messages sent through this facade are always logged at error level.
		service.WriteLogMessage(LogMessageType.Error, msg);
	}
}
