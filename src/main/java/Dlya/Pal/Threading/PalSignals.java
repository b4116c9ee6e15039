/*
 * Wrappers over Object.wait and notifyAll; callers must hold obj's monitor, and an interrupt just
 * ends Wait early.
 */
package Dlya.Pal.Threading;

public class PalSignals
{
    public static void Wait(Object obj, int millisecondsTimeout)
    {
        try
        {
            obj.wait(millisecondsTimeout);
        }
        catch ( InterruptedException e )
        {
        }        
    }
    
    public static void PulseAll(Object obj)
    {
        obj.notifyAll();
    }
}
