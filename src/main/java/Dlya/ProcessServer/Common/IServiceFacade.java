package Dlya.ProcessServer.Common;

/**
 * Callback surface a running worker process uses to report progress, wait on other processes and
 * log errors back to the worker manager.
 */
public interface IServiceFacade {
    /// <summary>
    /// Updates the specified currents worker process description in the worker manager.
    /// </summary>
    /// <param name="description">The description.</param>
    void UpdateTaskDescription(String description);

    /// <summary>
    /// Updates the specified currents worker process percentage in the worker manager.
    /// </summary>
    /// <param name="percentage">The percentage.</param>
    void UpdateTaskPercentage(int percentage);

    /// <summary>
    /// Waits for another process to finish.
    /// </summary>
    /// <param name="processId">The process id.</param>
    /// <returns><code>true</code> if the process has errors; <code>false</code> otherwise.</returns>
    boolean WaitProcess(int processId);

    /// <summary>
    /// Gets the id and port number of the current process.
    /// </summary>
    /// <returns>The id and port number of the current process.</returns>
    int[] GetCurrentTaskId();

    /// <summary>
    /// Logs an error message that as been detected in a generated program.
    /// </summary>
    /// <param name="message">The message.</param>
    void WriteLogErrorMessage(String message);
}
