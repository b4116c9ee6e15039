/*
 * Checked Throwable raised with one fixed message saying references are not loaded.
 */
package Dlya.ProcessServer.Common;

public class NotLoadedException extends Throwable {
    private final static long serialVersionUID = 0;

    public NotLoadedException() {
        super("Refereneces not loaded");
    }
}
