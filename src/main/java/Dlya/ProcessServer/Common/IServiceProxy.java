package Dlya.ProcessServer.Common;

import java.rmi.RemoteException;

/// <summary>
/// Used for access to properties specific to generated applications.
/// </summary>
public interface IServiceProxy {
    /// <summary>
    /// Sets the singleton instance.
    /// </summary>
    /// <param name="facade">The facade.</param>
    void SetSingletonInstance(IServiceFacade facade) throws RemoteException;
}
