/*
 * Gives static callers access to one IServiceFacade: SetSingletonInstance stores it in a static
 * field and each static method forwards to it. Until the setter has run, instance is null and any
 * forwarding call throws NullPointerException.
 */
package Dlya.ProcessServer.Worker.Intercom;

import Dlya.Pal.Remoting.PalRemoteObject;
import Dlya.ProcessServer.Common.IServiceFacade;
import Dlya.ProcessServer.Common.IServiceProxy;

import java.rmi.RemoteException;

public class ServiceProxy
	extends PalRemoteObject
	implements IServiceProxy
	{
	private static final long serialVersionUID = 0L;
	/**
	 * Shared by every ServiceProxy object and static caller of this class; each
	 * SetSingletonInstance call replaces it.
	 */
	public static IServiceFacade instance;

	public ServiceProxy()
		throws RemoteException
		{
		}

	public void SetSingletonInstance(IServiceFacade instance)
		throws RemoteException
		{
		ServiceProxy.instance = instance;
		}

	public static void UpdateTaskDescription(String taskDescription)
		{
		instance.UpdateTaskDescription(taskDescription);
		}

	public static void UpdateTaskPercentage(int taskPercentage)
		{
		instance.UpdateTaskPercentage(taskPercentage);
		}

	public static boolean WaitProcess(int processId)
		{
		return instance.WaitProcess(processId);
		}

	public static int[] GetCurrentTaskId()
		{
		return instance.GetCurrentTaskId();
		}

	public static void WriteLogErrorMessage(String message)
		{
		instance.WriteLogErrorMessage(message);
		}
	}
