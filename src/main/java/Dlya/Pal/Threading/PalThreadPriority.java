package Dlya.Pal.Threading;

/**
 * Priority of the thread
 */
public class PalThreadPriority
{
    /**
     * Highest priority
     */
    public final static int Highest = 0;
    
    /**
     * Above normal priority
     */
    public final static int AboveNormal = 1;

    /**
     * Normal priority
     */
    public final static int Normal = 2;

    /**
     * Below normal priority
     */
    public final static int BelowNormal = 3;
    
    /**
     * Lowest priority
     */
    public final static int Lowest = 4;
}
