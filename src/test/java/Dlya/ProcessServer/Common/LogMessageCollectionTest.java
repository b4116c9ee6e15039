/*
 * Checks LogMessageCollection: it drops the oldest message past its maximum, counts new messages
 * per type as marks change, and ToArray returns a tail from an ordinal only when given the
 * collection's own creation date.
 */
package Dlya.ProcessServer.Common;

import static org.junit.Assert.assertEquals;

import Dlya.Pal.PalDate;

import org.junit.Test;

public class LogMessageCollectionTest
{
	private static LogMessage Message(long ordinal, int type)
	{
		// The date value is the ordinal times 1000, so ordinal 2 gets 2000, which ToArray's
		// ignoreTo is compared against below.
		return new LogMessage(9000, ordinal, new PalDate(ordinal * 1000), type, "m" + ordinal, true);
	}

	@Test
	public void OldestMessageIsDroppedAtMaxCount()
	{
		LogMessageCollection collection = new LogMessageCollection(2);
		collection.Add(Message(1, LogMessageType.Error));
		collection.Add(Message(2, LogMessageType.Error));
		collection.Add(Message(3, LogMessageType.Error));
		assertEquals(2, collection.get_Count());
		assertEquals(2, collection.get_Item(0).get_Ordinal());
		// The dropped message no longer counts as new: 2, not 3.
		assertEquals(2, collection.GetNewMessageCount(true, true, true));

		// A maximum of zero keeps the last message.
		collection = new LogMessageCollection(0);
		collection.Add(Message(1, LogMessageType.Error));
		collection.Add(Message(2, LogMessageType.Error));
		assertEquals(1, collection.get_Count());
		assertEquals(2, collection.get_Item(0).get_Ordinal());
	}

	@Test
	public void NewMarkCountersFollowTheMarks()
	{
		LogMessageCollection collection = new LogMessageCollection(10);
		LogMessage error = Message(1, LogMessageType.Error);
		collection.Add(error);
		collection.Add(Message(2, LogMessageType.Information));
		collection.Add(Message(3, LogMessageType.Debug));
		assertEquals(3, collection.GetNewMessageCount(true, true, true));
		collection.SetMessageNewMark(error, false);
		// Unmarking the same message twice takes the error count to 0, not below it.
		collection.SetMessageNewMark(error, false);
		assertEquals(0, collection.GetNewMessageCount(true, false, false));
		// The flags pick error, information and debug in that order; only information is cleared
		// here, so the debug message still counts.
		collection.UnmarkNewMessages(false, true, false);
		assertEquals(0, collection.GetNewMessageCount(false, true, false));
		assertEquals(1, collection.GetNewMessageCount(false, false, true));
	}

	@Test
	public void ToArrayFromAnOrdinalOnlyForTheSameList()
	{
		LogMessageCollection collection = new LogMessageCollection(10);
		for (int i = 1; i <= 4; i++)
			collection.Add(Message(i, LogMessageType.Information));
		PalDate created = collection.get_CreationDate();
		// With the list's own creation date, ordinal 3 gives messages 3 and 4.
		assertEquals(3, collection.ToArray(3, created, PalDate.get_MinValue())[0].get_Ordinal());
		assertEquals(2, collection.ToArray(3, created, PalDate.get_MinValue()).length);
		// A creation date 1 ms off means a different list, so the ordinal is ignored and all 4
		// come back.
		assertEquals(4, collection.ToArray(3, new PalDate(created.get_Time() - 1), PalDate.get_MinValue()).length);
		// Messages dated up to ignoreTo are left out.
		assertEquals(2, collection.ToArray(0, null, new PalDate(2000)).length);
	}
}
