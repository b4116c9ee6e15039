/*
 * A PalException with a fixed message saying the object is not locked.
 */
package Dlya.Pal.Threading;

import Dlya.Pal.PalException;

public class PalSynchronizationLockException extends PalException
{
	private static final long serialVersionUID = 0;
	
	public PalSynchronizationLockException()
	{
		super("Lock synchornization error. The object is not locked.");
	}
}
