package Dlya.ProcessServer.Common;

import Dlya.Pal.PalDate;

/// <summary>
/// Represents a message in the log.
/// </summary>
public class LogMessage implements java.io.Serializable {
    /**
     * Shared zero-length array; callers must not rely on getting a distinct instance.
     */
    private static LogMessage[] emptyMessageArray = new LogMessage[0];

    private int servicePort;
    private long ordinal;
    private PalDate date;
    private String message;
    private int type;
    private boolean newMark;

    /**
     * Holds one log entry. The new mark is the only mutable field, and collections keep per-type
     * counters of marked messages in step with it.
     */
    public LogMessage(int servicePort, long ordinal, PalDate date, int type,
            String message, boolean newMark) {
        this.servicePort = servicePort;
        this.ordinal = ordinal;
        this.date = date;
        this.type = type;
        this.message = message;
        this.newMark = newMark;
    }

    /**
     * Throws for any type outside LogMessageType, so type must be one of its three constants.
     */
    public String GetTypeString() {
        switch (type) {
            case LogMessageType.Error:
                return "Error";
            case LogMessageType.Information:
                return "Information";
            case LogMessageType.Debug:
                return "Debug";
            default:
                throw new RuntimeException("Unknown message type");
        }
    }

    public final static LogMessage[] get_EmptyMessageArray() {
        return emptyMessageArray;
    }

    /// <summary>
    /// Gets the service port related to this message.
    /// </summary>
    /// <value>The service port.</value>
    public final int get_ServicePort() {
        return servicePort;
    }

    /// <summary>
    /// Gets the message ordinal.
    /// </summary>
    /// <value>The ordinal.</value>
    public final long get_Ordinal() {
        return ordinal;
    }

    /// <summary>
    /// Gets the creation date of this message.
    /// </summary>
    /// <value>The date.</value>
    public final PalDate get_Date() {
        return date;
    }

    /// <summary>
    /// Gets the type of the message.
    /// </summary>
    /// <value>The type.</value>
    public final int get_Type() {
        return type;
    }

    /// <summary>
    /// Gets the message body.
    /// </summary>
    /// <value>The message.</value>
    public final String get_Message() {
        return message;
    }

    /// <summary>
    /// Gets whether this message is marked as new.
    /// </summary>
    /// <value><code>true</code> if it is new.
    /// <code>false</code> otherwise.</value>
    public final boolean get_NewMark() {
        return newMark;
    }

    /// <summary>
    /// Sets the new mark of this message.
    /// </summary>
    /// <value><code>true</code> to make if new.
    /// <code>false</code> otherwise.</value>
    public final void set_NewMark(boolean value) {
        newMark = value;
    }
}
