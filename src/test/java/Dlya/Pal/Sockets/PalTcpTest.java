/*
 * Runs PalTcpClient against a PalTcpListener on loopback, each test on its own port. Peer accepts
 * a single connection on its own thread and answers requests until ReadRequest returns null. The
 * traffic logs show a message framed as its UTF-8 byte count, a dash and the text: héllo is 6
 * bytes because é takes two, and echo:héllo is 11.
 */
package Dlya.Pal.Sockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class PalTcpTest
{
	/**
	 * Answers "#PING" with "#PONG" and any other message with "echo:" and the message.
	 */
	private static class Peer implements Runnable
	{
		PalTcpListener listener;
		volatile String readLog;
		volatile String writeLog;

		Peer(int port) throws Exception
		{
			listener = new PalTcpListener(port, true);
			listener.Start();
			new Thread(this).start();
		}

		public void run()
		{
			try
			{
				PalTcpConnection connection = listener.AcceptConnection();
				String request;
				while ((request = connection.ReadRequest()) != null)
				{
					readLog = connection.GetReadLogString();
					// Clearing after the read log is taken leaves only the response in the write
					// log.
					connection.ClearLogs();
					connection.SendResponse(request.equals("#PING") ? "#PONG" : "echo:" + request);
					writeLog = connection.GetWriteLogString();
				}
				connection.Dispose();
				listener.Stop();
			}
			catch (Exception e)
			{
			}
		}
	}

	@Test
	public void MessageRoundTripWithTrafficLog() throws Exception
	{
		Peer peer = new Peer(9431);
		PalTcpClient client = new PalTcpClient("127.0.0.1", 9431, 5000, 5000);
		client.SendMessage("héllo");
		assertEquals("echo:héllo", client.ReceiveMessage(true));
		// Needs no wait, since readLog is set before the response that the client has already
		// received.
		assertEquals("6-héllo", peer.readLog);
		// writeLog is set only after SendResponse returns, which can be after the client already
		// has the echo.
		while (peer.writeLog == null)
			Thread.sleep(10);
		assertEquals("11-echo:héllo", peer.writeLog);
		client.Close();
	}

	@Test(timeout = 30000)
	public void SendAfterIdlePingsFirst() throws Exception
	{
		new Peer(9432);
		PalTcpClient client = new PalTcpClient("127.0.0.1", 9432, 5000, 5000);
		client.SendMessage("a");
		assertEquals("echo:a", client.ReceiveMessage(true));
		// Six seconds without traffic, longer than both 5000 values given to the client, before
		// the next send.
		Thread.sleep(6000);
		client.SendMessage("b");
		assertEquals("echo:b", client.ReceiveMessage(true));
		client.Close();
	}

	@Test
	public void PeerClosingMidMessageThrows() throws Exception
	{
		ServerSocket server = new ServerSocket(9433);
		try
		{
			PalTcpClient client = new PalTcpClient("127.0.0.1", 9433, 5000, 5000);
			client.SendMessage("a");
			Socket peer = server.accept();
			OutputStream out = peer.getOutputStream();
			// The frame promises 10 bytes, but only 3 follow before the socket closes.
			out.write("10-abc".getBytes("UTF8"));
			peer.close();
			try
			{
				client.ReceiveMessage(true);
				fail("No exception for a message cut short.");
			}
			catch (PalSocketException expected)
			{
			}
		}
		finally
		{
			server.close();
		}
	}
}
