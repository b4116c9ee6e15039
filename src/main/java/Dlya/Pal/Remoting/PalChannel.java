/*
 * Wraps a Java RMI registry on one port so that a single remote object can be bound under a name
 * and later withdrawn. Register must come before Publish; it takes a registry from a static
 * per-port cache or creates one. Publish exports the object if needed and binds it. Unregister
 * unbinds and unexports the object, then puts the registry back in the cache, because creating a
 * second registry on a port already in use in this JVM fails.
 */
package Dlya.Pal.Remoting;

import Dlya.Pal.Sockets.PalSocketException;

import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

public class PalChannel
{
	private PalRemoteObject obj;
	private int port;
	private Registry registry;
	private String bindName;

	private static Hashtable registryCache = new Hashtable();

	public PalChannel(String name, int port)
	{
		this.port = port;
	}

	public void Register() throws PalSocketException
	{
		if (registry != null)
			throw new IllegalStateException("The channel is already registered");

		try
		{
			// The cache is keyed by the boxed port number, and a cached registry is reused rather
			// than created again.
			registry = (Registry)registryCache.get(new Integer(port));
			if (registry == null)
				registry = LocateRegistry.createRegistry(port);
		}
		catch(RemoteException e)
		{
			throw new PalSocketException(e.getMessage(), e);
		}
	}

	public void Unregister()
	{
		if (obj != null && registry != null)
		{
			try
			{
				registry.unbind(bindName);
				UnicastRemoteObject.unexportObject(obj, false);
			}
			catch(RemoteException e)
			{
				throw new RuntimeException(e.getMessage(), e);
			}
			catch(NotBoundException e)
			{
				throw new RuntimeException(e.getMessage(), e);
			}
			obj = null;
		}
		// The registry stays exported and cached for later channels on the same port, even when no
		// object was published.
		if (registry != null)
		{
			synchronized (registryCache)
			{
				registryCache.put(new Integer(port), registry);
			}
			registry = null;
		}
	}

	public void Publish(PalRemoteObject obj, String path) throws PalSocketException
	{
		if (this.obj != null)
			throw new IllegalStateException("There is an object already published");

		try
		{
			// Name and object are recorded before bind, so a later Unregister targets this
			// binding.
			bindName = path;
			this.obj = obj;
			try
			{
				RemoteObject.toStub(obj);
			}
			catch(NoSuchObjectException e)
			{
				// Unexported by an earlier Unregister, so it is exported again.
				UnicastRemoteObject.exportObject(obj, 0);
			}
			// Fails when the name is already bound or Register wasn't called; each failure is
			// wrapped as a socket exception.
			registry.bind(bindName, obj);
		}
		catch(Exception e)
		{
			throw new PalSocketException(e.getMessage(), e);
		}
	}
}
