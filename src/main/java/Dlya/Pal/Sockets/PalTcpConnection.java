/*
 * Server-side end of one accepted socket, speaking the same framing as PalTcpClient through its
 * static helpers. When the listener logs traffic, both streams are wrapped in loggers borrowed
 * from the listener's pools, so the bytes read and written can be fetched as text. Dispose returns
 * the loggers to the pools and closes the socket.
 */
package Dlya.Pal.Sockets;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class PalTcpConnection

{
   private PalTcpListener listener;
   private Socket tcpClient;
   private InputStream inputStream;
   private PalTcpListener.InputStreamLogger inputStreamLogger;
   private OutputStream outputStream;
   private PalTcpListener.OutputStreamLogger outputStreamLogger;

   public PalTcpConnection(Socket tcpClient, PalTcpListener listener)
      throws java.io.IOException
   {
      this.tcpClient = tcpClient;
      this.listener = listener;
      this.tcpClient.setTcpNoDelay(true);
      inputStream = this.tcpClient.getInputStream();
      if(this.listener.get_LogTraffic())
      {
         inputStreamLogger = this.listener.GetInputStreamLoggerFromPool();
         // Pooled loggers still hold the previous connection's stream and log, so both the base
         // stream and the log are reset before use.
         inputStreamLogger.set_BaseStream(inputStream);
      }
      else
         inputStreamLogger = null;
      outputStream = this.tcpClient.getOutputStream();
      if(this.listener.get_LogTraffic())
      {
         outputStreamLogger = this.listener.GetOutputStreamLoggerFromPool();
         outputStreamLogger.set_BaseStream(outputStream);
      }
      else
         outputStreamLogger = null;
      ClearLogs();
   }

   public void ClearLogs()
   {
      if(inputStreamLogger != null)
         inputStreamLogger.ClearLog();
      if(outputStreamLogger != null)
         outputStreamLogger.ClearLog();
   }

   public void SetTimeouts(int receive, int send)
   {
      try
      {
         // A single read timeout covers both values. The checked SocketException is rethrown
         // unchecked.
         tcpClient.setSoTimeout(Math.max(receive, send));
      }
      catch(SocketException e)
      {
         throw new RuntimeException(e.getMessage(), e);
      }
   }

   public String ReadRequest()
      throws java.io.IOException, PalSocketException
   {
      // Returns null instead of throwing when the peer closes or sends a bad header.
      return ReceiveMessage(false);
   }

   private String ReceiveMessage(boolean throwExcOnClose)
      throws java.io.IOException, PalSocketException
   {
      // Reading through the logger is what records the request bytes.
      return PalTcpClient.ReceiveMessage(inputStreamLogger != null ? inputStreamLogger : inputStream, throwExcOnClose);
   }

   public void SendResponse(String s)
     throws java.io.IOException, PalSocketException
   {
      PalTcpClient.SendMessage(outputStreamLogger != null ? outputStreamLogger : outputStream, s);
   }

   public String GetReadLogString()
   {
      // Without traffic logging, a placeholder text is returned instead.
      if(inputStreamLogger == null)
         return "(The input couldn't be saved)";
      return inputStreamLogger.GetLogString();
   }

   public String GetWriteLogString()
   {
      if(outputStreamLogger == null)
         return "(The output couldn't be saved)";
      return outputStreamLogger.GetLogString();
   }

   public void Dispose()
      throws java.io.IOException
   {
      if(inputStreamLogger != null)
      {
         listener.AddInputStreamLoggerToPool(inputStreamLogger);
         // Nulling the loggers keeps a second Dispose from pooling the same logger twice.
         inputStreamLogger = null;
      }
      if(outputStreamLogger != null)
      {
         listener.AddOutputStreamLoggerToPool(outputStreamLogger);
         outputStreamLogger = null;
      }
      tcpClient.close();
   }
}
