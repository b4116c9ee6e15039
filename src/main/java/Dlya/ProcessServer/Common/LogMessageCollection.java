package Dlya.ProcessServer.Common;

import Dlya.Pal.PalDate;

import java.util.Vector;

/// <summary>
/// A collection of log messages list helper.
/// </summary>
public class LogMessageCollection implements java.io.Serializable {
    /**
     * newErrorCount, newDebugCount and newInformationCount count messages whose new mark is set,
     * per type; every add, remove and mark change must update them. Messages of an unknown type
     * are never counted.
     */
    private int maxCount;
    private PalDate creationDate;
    private Vector messages;
    private int newErrorCount;
    private int newDebugCount;
    private int newInformationCount;
    private long lastOrdinal;

    /// <summary>
    /// Initializes a new instance of the <see cref="LogMessageCollection"/> class.
    /// </summary>
    /// <param name="maxCount">The maximum log count.</param>
    public LogMessageCollection(int maxCount) {
        this.maxCount = maxCount;
        // Clients compare against this date to tell whether their cached ordinals still refer to
        // this list.
        this.creationDate = PalDate.get_Now();
        messages = new Vector();
        newErrorCount = 0;
        newInformationCount = 0;
        newDebugCount = 0;
        lastOrdinal = 0;
    }

    /// <summary>
    /// Copies to the specified destination collection.
    /// </summary>
    /// <param name="collection">The destination.</param>
    public void CopyTo(LogMessageCollection collection) {
        // The target shares the same LogMessage objects, so mark changes on either collection are
        // seen by both messages.
        collection.messages.removeAllElements();
        for (int i = 0; i < messages.size(); i++) {
            collection.messages.addElement(messages.elementAt(i));
        }
        collection.maxCount = maxCount;
        collection.creationDate = creationDate;
        collection.newErrorCount = newErrorCount;
        collection.newDebugCount = newDebugCount;
        collection.newInformationCount = newInformationCount;
        collection.lastOrdinal = lastOrdinal;
    }

    /// <summary>
    /// Determines whether the collection contains the specified message.
    /// </summary>
    /// <param name="message">The message.</param>
    /// <returns>
    /// 	<c>true</c> if the collection contains the message; otherwise, <c>false</c>.
    /// </returns>
    public boolean Contains(LogMessage message) {
        return messages.contains(message);
    }

    /// <summary>
    /// Sets the new mark of the specified message.
    /// </summary>
    /// <param name="message">The message to be marked.</param>
    /// <param name="newMark">if set to <c>true</c> [new mark].</param>
    public void SetMessageNewMark(LogMessage message, boolean newMark) {
        // Counters change only when the mark actually flips, so repeated calls with the same value
        // are idempotent.
        synchronized (this) {
            if (Contains(message)) {
                if (message.get_NewMark() != newMark) {
                    message.set_NewMark(newMark);
                    switch (message.get_Type()) {
                        case LogMessageType.Error:
                            if (newMark) {
                                newErrorCount++;
                            } else {
                                newErrorCount--;
                                // Clamped at zero so a counter can never go negative even if it
                                // drifted out of sync.
                                if (newErrorCount < 0) {
                                    newErrorCount = 0;
                                }
                            }
                            break;
                        case LogMessageType.Information:
                            if (newMark) {
                                newInformationCount++;
                            } else {
                                newInformationCount--;
                                if (newInformationCount < 0) {
                                    newInformationCount = 0;
                                }
                            }
                            break;
                        case LogMessageType.Debug:
                            if (newMark) {
                                newDebugCount++;
                            } else {
                                newDebugCount--;
                                if (newDebugCount < 0) {
                                    newDebugCount = 0;
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    /// <summary>
    /// Unmarkes the messages new messages.
    /// </summary>
    public void UnmarkNewMessages(boolean unmarkError
            , boolean unmarkDebug
            , boolean unmarkInformation) {
        // Marks are cleared through SetMessageNewMark so the per-type counters stay consistent;
        // its nested lock on this is reentrant.
        synchronized (this) {
            for (int i = 0; i < messages.size(); i++) {
                LogMessage message = get_Item(i);
                if (message.get_NewMark()) {
                    switch (message.get_Type()) {
                        case LogMessageType.Error:
                            if (unmarkError) {
                                SetMessageNewMark(message, false);
                            }
                            break;
                        case LogMessageType.Information:
                            if (unmarkInformation) {
                                SetMessageNewMark(message, false);
                            }
                            break;
                        case LogMessageType.Debug:
                            if (unmarkDebug) {
                                SetMessageNewMark(message, false);
                            }
                            break;
                    }
                }
            }
        }
    }

    /// <summary>
    /// Adds the specified message. If <code>MaxCount</code> has
    /// been reached only the newer messages are kept.
    /// </summary>
    /// <param name="message">The message.</param>
    public void Add(LogMessage message) {
        synchronized (this) {
            // Bounded as a FIFO: with maxCount 3 and three messages held, adding a fourth drops
            // the oldest first. A maxCount of zero or less still keeps one message after each add.
            if (messages.size() >= maxCount && messages.size() > 0) {
                RemoveAt(0);
            }
            messages.addElement(message);
            if (message.get_NewMark()) {
                switch (message.get_Type()) {
                    case LogMessageType.Error:
                        newErrorCount++;
                        break;
                    case LogMessageType.Information:
                        newInformationCount++;
                        break;
                    case LogMessageType.Debug:
                        newDebugCount++;
                        break;
                }
            }
            // Assumes ordinals arrive in increasing order; the last added is recorded, not the
            // maximum.
            lastOrdinal = message.get_Ordinal();
        }
    }

    /// <summary>
    /// Clears the collection to reuse it.
    /// </summary>
    public synchronized void Clear() {
        // Resetting creationDate invalidates every client ordinal, so the next incremental read
        // returns the whole list; lastOrdinal is kept.
        messages.removeAllElements();
        newErrorCount = 0;
        newDebugCount = 0;
        newInformationCount = 0;
        creationDate = PalDate.get_Now();
    }

    /// <summary>
    /// Gets the new message count according to the specified message types.
    /// </summary>
    /// <param name="includeErrors">if set to <c>true</c> [include errors].</param>
    /// <param name="includeDebug">if set to <c>true</c> [include debug].</param>
    /// <param name="includeInformation">if set to <c>true</c> [include information].</param>
    /// <returns>The number of new messages of the included types.</returns>
    public int GetNewMessageCount(boolean includeErrors
            , boolean includeDebug
            , boolean includeInformation) {
        int result = 0;
        if (includeErrors) {
            result = result + newErrorCount;
        }
        if (includeDebug) {
            result = result + newDebugCount;
        }
        if (includeInformation) {
            result = result + newInformationCount;
        }
        return result;
    }

    /// <summary>
    /// Removes the message at the specified index.
    /// </summary>
    /// <param name="index">The index.</param>
    public void RemoveAt(int index) {
        // Callers other than Add must hold the lock on this themselves.
        LogMessage message = get_Item(index);
        messages.removeElementAt(index);
        if (message.get_NewMark()) {
            switch (message.get_Type()) {
                case LogMessageType.Error:
                    newErrorCount--;
                    if (newErrorCount < 0) {
                        newErrorCount = 0;
                    }
                    break;
                case LogMessageType.Information:
                    newInformationCount--;
                    if (newInformationCount < 0) {
                        newInformationCount = 0;
                    }
                    break;
                case LogMessageType.Debug:
                    newDebugCount--;
                    if (newDebugCount < 0) {
                        newDebugCount = 0;
                    }
                    break;
            }
        }
    }

    /// <summary>
    /// Return the collection as an array. The elements are cloned so the
    /// collection can continue to add elements and not affect the array.
    /// </summary>
    /// <returns>An array containing the log messages.</returns>
    public LogMessage[] ToArray() {
        // Copies are built so later mark changes on the stored messages do not alter the returned
        // array.
        synchronized (this) {
            LogMessage[] result = new LogMessage[get_Count()];
            for (int i = 0; i < get_Count(); i++) {
                LogMessage message = get_Item(i);
                result[i] = new LogMessage(message.get_ServicePort()
                        , message.get_Ordinal()
                        , message.get_Date()
                        , message.get_Type()
                        , message.get_Message()
                        , message.get_NewMark());
            }
            return result;
        }
    }

    /// <summary>
    /// Return an array containing the selected messages.
    /// The ordinal is only used when the creation time matches the creation date
    /// of this collection; messages dated up to <code>ignoreTo</code> are skipped.
    /// </summary>
    /// <param name="fromOrdinal">Return messages from this ordinal (inclusive).</param>
    /// <param name="creationTime">The creation time for the list received by an
    /// external client.</param>
    /// <param name="ignoreTo">Messages with a date up to this one are ignored.</param>
    /// <returns>The selected messages.</returns>
    public LogMessage[] ToArray(long fromOrdinal
            , PalDate creationTime
            , PalDate ignoreTo) {
        synchronized (this) {
            int fromIndex = 0;
            // Ordinals only count when the client saw this same list (equal creation time);
            // otherwise it gets everything. Example: list ordinals 5,6,7 with fromOrdinal 6 start
            // at index 1. creationTime must not be null when fromOrdinal is nonzero.
            if (fromOrdinal != 0 && creationTime.get_Time() == creationDate.get_Time()) {
                // Linear scan relies on ordinals ascending through the list.
                while (fromIndex < get_Count() && get_Item(fromIndex).get_Ordinal() < fromOrdinal) {
                    fromIndex++;
                }
            }
            Vector resultAL = new Vector(get_Count() - fromIndex);
            for (int i = fromIndex; i < get_Count(); i++) {
                LogMessage message = get_Item(i);
                // Strictly later than ignoreTo; a message dated exactly ignoreTo is dropped.
                // Unlike the no-argument ToArray, the stored objects are returned, not copies.
                if (message.get_Date().CompareTo(ignoreTo) > 0) {
                    resultAL.addElement(message);
                }
            }
            LogMessage[] result = new LogMessage[resultAL.size()];
            for (int i = 0; i < resultAL.size(); i++) {
                result[i] = (LogMessage) resultAL.elementAt(i);
            }
            return result;
        }
    }

    /// <summary>
    /// Gets the message at the specified index of this list.
    /// </summary>
    /// <param name="index">The index.</param>
    /// <returns>The message at the specified index.</returns>
    public final LogMessage get_Item(int index) {
        return (LogMessage) messages.elementAt(index);
    }

    /// <summary>
    /// Gets the date this list was created or last cleared.
    /// </summary>
    /// <value>The creation date.</value>
    public final PalDate get_CreationDate() {
        return creationDate;
    }

    public final void set_CreationDate(PalDate value) {
        creationDate = value;
    }

    /// <summary>
    /// Gets the current count of messages in this list.
    /// </summary>
    /// <value>The count.</value>
    public final int get_Count() {
        return messages.size();
    }

    /// <summary>
    /// Gets the last ordinal added to the collection.
    /// </summary>
    /// <value>The last ordinal.</value>
    public final long get_LastOrdinal() {
        return lastOrdinal;
    }
}
