/*
 * Client side of a length-prefixed text protocol over TCP. Sending opens the socket on demand and
 * keeps it for later calls; when it has sat idle too long, the client pings it first and
 * reconnects if the ping fails. Any I/O or protocol failure closes the socket, so the next send
 * reconnects. ReceiveMessage never opens a connection, so a send must come first. The static
 * framing methods are shared with PalTcpConnection on the server side.
 */
package Dlya.Pal.Sockets;

import Dlya.Pal.InvariantFormater;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

public class PalTcpClient

{
   private Socket socket;
   private String machineName;
   private int port;
   /**
    * Set whenever OpenConnection succeeds and compared with the current time to decide whether a
    * reused socket needs a ping.
    */
   private Date lastUseTimeStamp;
   private int sendTimeout;
   private int receiveTimeout;

   public PalTcpClient(String machineName, int port, int receiveTimeout, int sendTimeout)
   {
      this.machineName = machineName;
      this.port = port;
      this.sendTimeout = sendTimeout;
      this.receiveTimeout = receiveTimeout;
   }

   /**
    * Expects the reply "#PONG". Any exception, including the connection closing, gives false, and
    * the failing call has already closed the socket.
    */
   public boolean Ping()
   {
      try
      {
         // Passing false keeps OpenConnection from pinging again from inside the ping.
         SendMessage("#PING", false);
         String result = ReceiveMessage(true);
         return result.equals("#PONG");
      }
      catch(Throwable e)
      {
         return false;
      }
   }
      
   public void Close()
      throws java.io.IOException
   {
      CloseConnection();
   }

   public void SendMessage(String s)
      throws java.io.IOException, PalSocketException
   {
      // The public one-argument overload always enables the idle-ping check.
      SendMessage(s, true);
   }

   // Messages are framed as "<decimal length>-<UTF-8 payload>".
   static void SendMessage(OutputStream str, String message)
      throws java.io.IOException
   {
      try
      {
         byte []msg = message.getBytes("UTF8");
         StringBuffer head = new StringBuffer();
         // The header counts UTF-8 bytes, not characters: "héllo" is 6 bytes, so it is sent as
         // "6-héllo".
         head.append(InvariantFormater.ToString(msg.length));
         head.append('-');
         byte []byteHead = head.toString().getBytes("UTF8");
         // Header and payload are joined so they go out in one write.
         byte []buffer = new byte[byteHead.length + msg.length];
         System.arraycopy(byteHead, 0, buffer, 0, byteHead.length);
         System.arraycopy(msg, 0, buffer, byteHead.length, msg.length);
         str.write(buffer, 0, buffer.length);
         str.flush();
      }
      catch(java.io.UnsupportedEncodingException e)
      {
         throw new java.io.IOException(e.getMessage());
      }
   }

   /**
    * Needs a socket opened by an earlier SendMessage. Any failure closes it.
    */
   public String ReceiveMessage(boolean throwExceptionOnClose)
      throws PalSocketException, java.io.IOException
   {
      if(socket == null)
         throw new PalSocketException("Connection not opened");
      try
      {
         InputStream str = socket.getInputStream();
         return ReceiveMessage(str, throwExceptionOnClose);
      }
      catch(java.io.IOException e)
      {
         CloseConnection();
         throw e;
      }
      catch(PalSocketException e)
      {
         CloseConnection();
         throw e;
      }
   }

   /**
    * Reads decimal digits up to '-', then exactly that many payload bytes. For example, "12-hello
    * world!" yields the 12-byte string. End of stream, any other byte or length overflow marks
    * failure by setting b to -1.
    */
   static String ReceiveMessage(InputStream str, boolean throwExceptionOnClose)
      throws java.io.IOException, PalSocketException
   {
      int b = 0, msgLen = 0;
      byte []buffer = null;
      while((b = str.read()) != -1)
      {
         byte c = (byte)b;
         if(c >= '0' && c <= '9')
         {
            // Stops before msgLen * 10 + digit exceeds Integer.MAX_VALUE. With msgLen 214748364
            // and digit 8, the bound (2147483647 - 8) / 10 = 214748363 is smaller, so the length
            // is rejected. Digit 7 passes and gives 2147483647.
            if(msgLen > (Integer.MAX_VALUE - (c - '0')) / 10)
            {
               b = -1;
               break;
            }
            msgLen = msgLen * 10 + (c - '0');
            continue;
         }
         // A header of just "-" gives length 0 and returns an empty string.
         if(c != '-')
            b = -1;
         break;
      }
      if(b != -1)
      {
         // Chunks of at most 8192 bytes let the buffer grow with data actually received instead of
         // with the claimed length.
         int chunkSize = Math.min(msgLen, 8192);
         java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream(chunkSize);
         byte []chunk = new byte[chunkSize];
         int readded = 0;
         while(msgLen > 0)
         {
            readded = str.read(chunk, 0, Math.min(msgLen, chunk.length));
            // A stream that ends before the full payload arrives counts as a closed connection.
            if(readded <= 0)
            {
               b = -1;
               break;
            }
            data.write(chunk, 0, readded);
            msgLen -= readded;
         }
         buffer = data.toByteArray();
      }
      if (b == -1)
      {
         if (throwExceptionOnClose)
            throw new PalSocketException("The connection was closed unexpectedly.");
         else
            return null;
      }         
      return new String(buffer, "UTF8");
   }

   public void SendMessage(String s, boolean useMRPingForNotUsed)
      throws java.io.IOException, PalSocketException
   {
      try
      {
         OpenConnection(useMRPingForNotUsed);
         OutputStream str = socket.getOutputStream();
         SendMessage(str, s);
      }
      catch(java.io.IOException e)
      {
         CloseConnection();
         throw e;
      }
      catch(PalSocketException e)
      {
         CloseConnection();
         throw e;
      }
  }

  private void OpenConnection(boolean useMRPingForNotUsed)
      throws java.io.IOException, PalSocketException
   {
      if(socket != null && useMRPingForNotUsed)
      {
         Date now = new Date();
         // Whole seconds are compared: 5999 ms gives 5 and no ping, while 6000 ms gives 6 and a
         // ping.
         if((now.getTime() - lastUseTimeStamp.getTime()) / 1000 > 5)
            if(! Ping())
               CloseConnection();
      }
      if(socket == null)
      {
         try
         {
            socket = new Socket(machineName, port);
            socket.setTcpNoDelay(true);
            // Java sockets have only a read timeout, so the larger of the two values is used.
            socket.setSoTimeout(Math.max(receiveTimeout, sendTimeout));
         }
         catch(java.net.UnknownHostException e)
         {
            // Host-lookup failures become PalSocketException; other I/O errors reach SendMessage,
            // which closes the socket.
            throw new PalSocketException(e.getMessage(), e);
         }
      }
      lastUseTimeStamp = new Date();
   }

   private void CloseConnection()
      throws java.io.IOException
   {
      if(socket != null)
      {
         socket.close();
         // A null socket is what makes the next OpenConnection reconnect.
         socket = null;
      }
   }
}
