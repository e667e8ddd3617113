/*
 * A thread pool whose workers check a shared paused flag before each task and wait on a condition
 * while it is set; pause sets the flag, and resume clears it and wakes all waiters.
 */
package util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 可暂停的线程池: after pause() workers wait before running their next task until resume().
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {
	private boolean paused;
	private final ReentrantLock pauseLock = new ReentrantLock();
	private final Condition unpaused = pauseLock.newCondition();

	public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		pauseLock.lock();
		try {
			// The loop checks the flag again after each wakeup, so a worker woken without resume
			// keeps waiting.
			while (paused)
				unpaused.await();
		} catch (InterruptedException ie) {
			// Restores the interrupt status; the task still runs even if the pool is paused.
			t.interrupt();
		} finally {
			pauseLock.unlock();
		}
	}

	public void pause() {
		pauseLock.lock();
		try {
			paused = true;
		} finally {
			pauseLock.unlock();
		}
	}

	public void resume() {
		pauseLock.lock();
		try {
			paused = false;
			unpaused.signalAll();
		} finally {
			pauseLock.unlock();
		}
	}
}
