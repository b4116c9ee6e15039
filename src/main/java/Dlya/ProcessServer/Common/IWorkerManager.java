package Dlya.ProcessServer.Common;

import Dlya.Pal.PalDate;
import Dlya.Pal.Remoting.PalCrossDomainException;
import Dlya.Pal.Xml.PalXmlException;

/**
 * Local management view of one worker service: status, configuration, log retrieval and lifecycle
 * control. Errors surface as ProcessServerException, and calls crossing a domain boundary may also
 * throw PalCrossDomainException.
 */
public interface IWorkerManager {
    /// <summary>
    /// Gets the status info.
    /// </summary>
    /// <value>The status info.</value>
    /// <exception cref="ProcessServerException">
    /// is thrown if an error ocurs while retrieving the service status info.
    /// </exception>
    WorkerServiceStatusInfo GetStatusInfo()
            throws ProcessServerException, PalCrossDomainException;

    /// <summary>
    /// Gets the service info.
    /// </summary>
    /// <value>The service info.</value>
    WorkerServiceInfo GetServiceInfo();

    /// <summary>
    /// Gets the configuration instance.
    /// </summary>
    /// <value>The configuration instance.</value>
    ConfigurationInstance GetConfigurationInstance();

    /// <summary>
    /// For the specified service info, return the service configuration as string.
    /// </summary>
    /// <param name="serviceInfo">The service info.</param>
    /// <returns>A string containing the configuration.</returns>
    String GetConfigurationInstanceString(WorkerServiceInfo serviceInfo)
            throws PalXmlException;

    /// <summary>
    /// Gets the log messages.
    /// </summary>
    /// <param name="fromOrdinal">From ordinal.</param>
    /// <param name="creationTime">The creation time of the client's list.</param>
    /// <param name="ignoreTo">Messages up to this date are ignored.</param>
    /// <returns>The selected messages.</returns>
    LogMessagesResult GetMessages(long fromOrdinal, PalDate creationTime,
            PalDate ignoreTo);

    /// <summary>
    /// Starts this instance.
    /// </summary>
    /// <exception cref="ProcessServerException">is thrown if an error occurs while starting the service.</exception>
    void Start()
            throws ProcessServerException,
            Throwable;

    /// <summary>
    /// Edits the specified service info.
    /// </summary>
    /// <param name="serviceInfo">The service info.</param>
    /// <param name="config">The config.</param>
    /// <exception cref="ProcessServerException">is thrown if an error occurs while editing the service.</exception>
    void Edit(WorkerServiceInfo serviceInfo
            , String config)
            throws ProcessServerException, PalCrossDomainException;

    /// <summary>
    /// Pauses this instance.
    /// </summary>
    /// <exception cref="ProcessServerException">is thrown if an error occurs while pausing the service.</exception>
    void Pause() throws ProcessServerException, PalCrossDomainException;

    /// <summary>
    /// Resumes this instance.
    /// </summary>
    /// <exception cref="ProcessServerException">is thrown if an error occurs while resuming the service.</exception>
    void Resume() throws ProcessServerException;

    /// <summary>
    /// Stops this instance.
    /// </summary>
    /// <exception cref="ProcessServerException">is thrown if an error occurs while stopping the service.</exception>
    void Stop(boolean safeStop)
            throws ProcessServerException, PalCrossDomainException;

    /// <summary>
    /// Gets the service.
    /// </summary>
    /// <value>The service.</value>
    IWorkerService get_Service();

    /// <summary>
    /// Gets the service port.
    /// </summary>
    /// <value>The service port.</value>
    int get_ServicePort();
}
