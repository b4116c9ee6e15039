package Dlya.ProcessServer.Common;

import Dlya.Pal.PalDate;

/// <summary>
/// Represents the result of GetMessages call.
/// </summary>
public class LogMessagesResult {
    private PalDate creationDate;
    private LogMessage[] messages;

    /**
     * Pairs a selection with its list's creation date so the client can send that date back on the
     * next incremental request.
     */
    public LogMessagesResult(PalDate creationDate, LogMessage[] messages) {
        this.creationDate = creationDate;
        this.messages = messages;
    }

    /// <summary>
    /// The creation date of the message list the selection was taken from.
    /// </summary>
    public final PalDate get_CreationDate() {
        return creationDate;
    }

    /// <summary>
    /// Messages that are part of the current selection.
    /// </summary>
    public final LogMessage[] get_Messages() {
        return messages;
    }
}
