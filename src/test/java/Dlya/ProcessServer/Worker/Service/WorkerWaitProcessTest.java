/*
 * Checks that signalling a WorkerWaitProcess before Wait is called makes Wait return false without
 * blocking.
 */
package Dlya.ProcessServer.Worker.Service;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class WorkerWaitProcessTest
{
	/**
	 * The 5000 ms timeout turns a Wait that blocks into a test failure.
	 */
	@Test(timeout = 5000)
	public void EndNotifiedBeforeTheWaitEndsItAtOnce() throws Throwable
	{
		WorkerWaitProcess waitProcess = new WorkerWaitProcess(null, 1);
		waitProcess.Signal(true);
		assertFalse(waitProcess.Wait());
	}
}
