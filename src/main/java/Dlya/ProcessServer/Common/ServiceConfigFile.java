package Dlya.ProcessServer.Common;

/// <summary>
/// Constant declarations for the client config file name.
/// </summary>
public class ServiceConfigFile {
    /// <summary>
    /// Gets the client configuration file name.
    /// </summary>
    public static final String FileName = "client.cfg";
}
