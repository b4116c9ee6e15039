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
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(30);
		IPalThreadPoolTask task = new IPalThreadPoolTask()
		{
			public void Execute(Object args)
			{
				try
				{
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
}
