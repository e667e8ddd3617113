/*
 * Runs a daemon consumer loop over a shared BoundedFIFO. Under the buffer's monitor it waits while
 * the buffer is empty, takes one event, and notifies a waiting producer when that take freed space
 * in a full buffer. The write happens after the lock is released, so a slow writer does not block
 * producers.
 */
package wsa.log;

/**
 * 审计日志分发线程：从缓冲区取出事件并交给 LogWriter 写入。
 * close 之后仍会把缓冲区中剩余的事件写完再结束。
 */
public class Dispatcher extends Thread {
	private final BoundedFIFO bf;
	private final LogWriter writer;
	/** 在 bf 上同步访问 */
	private boolean closed = false;

	public Dispatcher(BoundedFIFO bf, LogWriter writer) {
		super("AuditLog-Dispatcher");
		this.bf = bf;
		this.writer = writer;
		setDaemon(true);
		setPriority(Thread.NORM_PRIORITY);
	}

	/**
	 * 通知线程结束；线程写完剩余事件后退出。
	 */
	public void close() {
		synchronized (bf) {
			closed = true;
			bf.notifyAll();
		}
	}

	@Override
	public void run() {
		LogEvent event;
		while (true) {
			synchronized (bf) {
				while (bf.length() == 0) {
					if (closed)
						return;
					try {
						bf.wait();
					} catch (InterruptedException e) {
						// 被中断时结束，不再等待新事件
						return;
					}
				}
				event = bf.get();
				if (bf.wasFull())
					bf.notify();
			}

			// A failing write is reported on stderr and the loop moves on to the next event.
			try {
				writer.flush(event);
			} catch (Throwable t) {
				System.err.println("Failed to write audit log event: " + t);
			}
		}
	}
}
