/*
 * Process server error carried as a PalException, built from a message alone or from a message
 * with the cause behind it.
 */
package Dlya.ProcessServer.Common;

import Dlya.Pal.PalException;

public class ProcessServerException extends PalException {
    private final static long serialVersionUID = 0;

    public ProcessServerException(String message) {
        super(message);
    }

    public ProcessServerException(String message, Throwable innerException) {
        super(message, innerException);
    }
}
