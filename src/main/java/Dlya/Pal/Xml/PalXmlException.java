package Dlya.Pal.Xml;

/**
 * Xml exception
 */
public class PalXmlException extends java.lang.Exception
{
    private static final long serialVersionUID = 0;

    /**
     * Xml exception
     * @param message Exception message
     * @param innerException Cause of the exception
     */
    public PalXmlException(String message, Exception innerException)
    {
        // Keeps the underlying parser or I/O error as the cause.
        super(message, innerException);
    }
}
