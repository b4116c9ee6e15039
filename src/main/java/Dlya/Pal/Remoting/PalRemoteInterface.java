/*
 * Marker interface that extends Remote and adds no methods.
 */
package Dlya.Pal.Remoting;

import java.rmi.Remote;

public interface PalRemoteInterface extends Remote
{
}
