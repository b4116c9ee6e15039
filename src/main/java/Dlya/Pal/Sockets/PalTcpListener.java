/*
 * Server socket on a fixed port that wraps each accepted client in a PalTcpConnection and keeps
 * two pools of stream loggers for those connections. Each pool is a Vector guarded by synchronized
 * blocks, so connections on different threads can borrow and return loggers. Loggers are taken
 * from the front and returned to the back, and a new one is created when a pool is empty. Start
 * must run before AcceptConnection.
 */
package Dlya.Pal.Sockets;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Vector;

public class PalTcpListener

{
   private ServerSocket listener;
   private int port;
   private Vector inputStreamLoggerPool;
   private Vector outputStreamLoggerPool;
   /**
    * Read by each PalTcpConnection constructor to decide whether to wrap its streams.
    */
   private boolean logTraffic;

   public PalTcpListener(int port, boolean logTraffic)
   {
      this.port = port;
      this.logTraffic = logTraffic;
      inputStreamLoggerPool = new Vector();
      outputStreamLoggerPool = new Vector();
   }

   public void Start()
      throws java.io.IOException
   {
      listener = new ServerSocket(port);
   }

   public void Stop()
      throws java.io.IOException
   {
      listener.close();
      listener = null;
   }

   public PalTcpConnection AcceptConnection()
      throws java.io.IOException, PalSocketException
   {
      // Blocks until a client connects.
      java.net.Socket socket = listener.accept();
      try
      {
         return new PalTcpConnection(socket, this);
      }
      catch(java.io.IOException e)
      {
         // A connection that can't be set up closes its socket.
         socket.close();
         throw e;
      }
   }

   public void Reset()
      throws java.io.IOException
   {
      try
      {
         // Any close failure is ignored, including the NullPointerException after Stop, so Reset
         // can also rebind a stopped listener on the same port.
         listener.close();
      }
      catch(java.lang.Exception e) { }
      listener = new ServerSocket(port);
   }

   /**
    * Callers must hand the logger back with AddInputStreamLoggerToPool, as
    * PalTcpConnection.Dispose does, or the pool keeps creating new ones.
    */
   public InputStreamLogger GetInputStreamLoggerFromPool()
   {
      synchronized(inputStreamLoggerPool)
      {
         if(inputStreamLoggerPool.size() > 0)
         {
            InputStreamLogger result = (InputStreamLogger)inputStreamLoggerPool.elementAt(0);
            inputStreamLoggerPool.removeElementAt(0);
            return result;
         }
         else
            return new InputStreamLogger(this);
      }
   }

   public void AddInputStreamLoggerToPool(InputStreamLogger logger)
   {
      synchronized(inputStreamLoggerPool)
      {
         inputStreamLoggerPool.addElement(logger);
      }
   }

   public OutputStreamLogger GetOutputStreamLoggerFromPool()
   {
      synchronized(outputStreamLoggerPool)
      {
         if(outputStreamLoggerPool.size() > 0)
         {
            OutputStreamLogger result = (OutputStreamLogger)outputStreamLoggerPool.elementAt(0);
            outputStreamLoggerPool.removeElementAt(0);
            return result;
         }
         else
            return new OutputStreamLogger(this);
      }
   }

   public void AddOutputStreamLoggerToPool(OutputStreamLogger logger)
   {
      synchronized(outputStreamLoggerPool)
      {
         outputStreamLoggerPool.addElement(logger);
      }
   }

   /**
    * Passes reads through to a base stream that is set after construction, and copies every byte
    * actually read into an in-memory log. Methods fail until a base stream is set.
    */
   public static class InputStreamLogger extends InputStream

   {
      final PalTcpListener owner;
      private InputStream baseStream;
      private java.io.ByteArrayOutputStream log;

      public InputStreamLogger(PalTcpListener owner)
      {
         this.owner = owner;
         baseStream = null;
         log = new java.io.ByteArrayOutputStream();
      }

      public void ClearLog()
      {
         log.reset();
      }

      public String GetLogString()
      {
         try
         {
            return log.toString("UTF8");
         }
         catch(java.io.UnsupportedEncodingException e)
         {
            throw new RuntimeException(e.getMessage(), e);
         }
      }

      public int available()
         throws java.io.IOException
      {
         return baseStream.available();
      }

      public void close()
         throws java.io.IOException
      {
         baseStream.close();
      }

      public void mark(int value)
      {
         throw new sun.reflect.generics.reflectiveObjects.NotImplementedException();
      }

      public boolean markSupported()
      {
         return false;
      }

      public int read()
         throws java.io.IOException
      {
         int result = baseStream.read();
         // -1 means end of stream, so nothing is logged.
         if(result != -1)
         {
            log.write(result);
            log.flush();
         }
         return result;
      }

      public int read(byte []b)
         throws java.io.IOException
      {
         int result = baseStream.read(b);
         // Only positive counts are logged; 0 and -1 add nothing.
         if(result > 0)
         {
            log.write(b, 0, result);
            log.flush();
         }
         return result;
      }

      public int read(byte []b, int offset, int length)
         throws java.io.IOException
      {
         int result = baseStream.read(b, offset, length);
         if(result > 0)
         {
            // Logs only the bytes this read filled, starting at offset.
            log.write(b, offset, result);
            log.flush();
         }
         return result;
      }

      public void reset()
         throws java.io.IOException
      {
         baseStream.reset();
         // Resetting the stream also empties the entire log.
         log.reset();
      }

      public long skip(long n)
         throws java.io.IOException
      {
         // Skipped bytes are not logged.
         return baseStream.skip(n);
      }

      public InputStream get_BaseStream()
      {
         return baseStream;
      }

      public void set_BaseStream(InputStream value)
      {
         baseStream = value;
      }
   }

   /**
    * Copies every byte written into an in-memory log before passing it to the base stream, so
    * bytes from a failed write still appear in the log.
    */
   public static class OutputStreamLogger extends OutputStream
   {
      final PalTcpListener owner;
      private OutputStream baseStream;
      private java.io.ByteArrayOutputStream log;

      public OutputStreamLogger(PalTcpListener owner)
      {
         this.owner = owner;
         baseStream = null;
         log = new java.io.ByteArrayOutputStream();
      }

      public void ClearLog()
      {
         log.reset();
      }

      public String GetLogString()
      {
         try
         {
            return log.toString("UTF8");
         }
         catch(java.io.UnsupportedEncodingException e)
         {
            throw new RuntimeException(e.getMessage(), e);
         }
      }

      public void close()
         throws java.io.IOException
      {
         baseStream.close();
      }

      public void flush()
         throws java.io.IOException
      {
         // Only the base stream needs flushing; the log is in memory.
         baseStream.flush();
      }

      public void write(byte []b)
         throws java.io.IOException
      {
         log.write(b);
         log.flush();
         baseStream.write(b);
      }

      public void write(byte []b, int off, int len)
         throws java.io.IOException
      {
         log.write(b, off, len);
         log.flush();
         baseStream.write(b, off, len);
      }

      public void write(int b)
         throws java.io.IOException
      {
         log.write(b);
         log.flush();
         // write(int) keeps only the low 8 bits, in both the log and the base stream.
         baseStream.write(b);
      }

      public OutputStream get_BaseStream()
      {
         return baseStream;
      }

      public void set_BaseStream(OutputStream value)
      {
         baseStream = value;
      }
   }

   public boolean get_LogTraffic()
   {
      return logTraffic;
   }
}
