/*
 * Checked exception raised for unopened or unexpectedly closed connections and for wrapped
 * host-lookup failures.
 */
package Dlya.Pal.Sockets;

public class PalSocketException extends java.lang.Exception
{
   public PalSocketException(String message)
   {
      super(message);
   }

   public PalSocketException(String message, java.lang.Exception innerException)
   {
      super(message, innerException);
   }   

   private static final long serialVersionUID = 0;
}
