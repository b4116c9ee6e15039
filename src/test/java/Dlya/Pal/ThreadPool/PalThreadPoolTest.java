package Dlya.Pal.ThreadPool;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PalThreadPoolTest
{
	@Test
	public void QueuedTasksAllRunEvenWhenEveryThreadIsBusy() throws Exception
	{
		// A task queued right after a first one does not wait for it, even when the worker that
		// took the first can't count itself busy in between (the pool's lock is held meanwhile).
		final CountDownLatch second = new CountDownLatch(1);
		// Holding the pool's lock keeps either task from starting until both are queued.
		synchronized (PalThreadPool.class)
		{
			// Blocks until the second task runs; if the second waited for this worker, the
			// 5-second await below fails.
			PalThreadPool.QueueTask(args -> Await(second), null);
			PalThreadPool.QueueTask(args -> second.countDown(), null);
		}
		assertTrue(second.await(5, TimeUnit.SECONDS));

		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(30);
		IPalThreadPoolTask task = new IPalThreadPoolTask()
		{
			public void Execute(Object args)
			{
				try
				{
					// Every task blocks here until all 30 are queued, so all 20 threads are busy
					// and 10 wait.
					release.await();
				}
				catch (InterruptedException e)
				{
				}
				done.countDown();
			}
		};
		// More tasks than the pool's 20 threads: the rest wait in the queue.
		for (int i = 0; i < 30; i++)
			PalThreadPool.QueueTask(task, null);
		release.countDown();
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	private static void Await(CountDownLatch latch)
	{
		try
		{
			// Bounded, so a failed check doesn't hold a pool thread for the rest of the run.
			latch.await(20, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
		}
	}
}
