/*
 * Abstract base for remote objects; the superclass constructor exports each instance on an
 * anonymous port.
 */
package Dlya.Pal.Remoting;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public abstract class PalRemoteObject extends UnicastRemoteObject
{
	// protected constructor only
	protected PalRemoteObject() throws RemoteException
	{
	}
}
