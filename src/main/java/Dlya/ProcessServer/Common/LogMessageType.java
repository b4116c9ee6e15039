package Dlya.ProcessServer.Common;

/// <summary>
/// The type of the log message.
/// </summary>
public class LogMessageType {
    /**
     * Values are stored as plain ints in LogMessage.type and dispatched by switch.
     */
    public static final int Error = 0;
    public static final int Information = 1;
    public static final int Debug = 2;
}
