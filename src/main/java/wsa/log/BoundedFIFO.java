/*
 * Stores events in a fixed array used as a ring: put writes at next, get reads at first, and each
 * index wraps to 0 on reaching maxSize. Since first equals next both when empty and when full,
 * numElements alone tells the two apart. After a put or get, the caller checks wasEmpty or wasFull
 * while still holding the lock to decide whether to notify a waiting thread, as Dispatcher does
 * with wasFull.
 */
package wsa.log;

/**
 * 定长环形缓冲区，存放待写入的审计日志事件。
 * <p>
 * 本类自身不做同步（resize 除外），调用者需在缓冲区对象上同步后再调用。
 */
public class BoundedFIFO {
	LogEvent[] buf;
	/** 当前缓冲的事件数 */
	int numElements = 0;
	/**
	 * Slot of the oldest event, read by the next get.
	 */
	int first = 0;
	/**
	 * Slot the next put writes to.
	 */
	int next = 0;
	int maxSize;

	/**
	 * @param maxSize 缓冲区容量，必须大于 0
	 */
	public BoundedFIFO(int maxSize) {
		if (maxSize < 1) {
			throw new IllegalArgumentException("The maxSize argument (" + maxSize + ") is not a positive integer.");
		}
		this.maxSize = maxSize;
		buf = new LogEvent[maxSize];
	}

	/**
	 * 取出最早的事件；缓冲区为空时返回 null。
	 */
	public LogEvent get() {
		if (numElements == 0)
			return null;

		LogEvent r = buf[first];
		buf[first] = null;
		if (++first == maxSize)
			first = 0;
		numElements--;
		return r;
	}

	/**
	 * 追加一个事件；缓冲区已满时该事件被忽略。
	 */
	public void put(LogEvent o) {
		if (numElements != maxSize) {
			buf[next] = o;
			if (++next == maxSize)
				next = 0;
			numElements++;
		}
	}

	public int getMaxSize() {
		return maxSize;
	}

	public boolean isFull() {
		return numElements == maxSize;
	}

	/**
	 * 当前缓冲的事件数。
	 */
	public int length() {
		return numElements;
	}

	/**
	 * 改变容量，保留最早的事件；新容量小于当前事件数时丢弃超出的较新事件。
	 */
	public synchronized void resize(int newSize) {
		// resize locks the buffer object itself, the same monitor callers hold around get and put.
		if (newSize == maxSize || newSize < 1)
			return;

		LogEvent[] tmp = new LogEvent[newSize];
		int count = Math.min(numElements, newSize);
		for (int i = 0; i < count; i++) {
			// Copies oldest first from wrapped slots; e.g. maxSize 4, first 3, two events: slots 3
			// and 0 go to tmp[0] and tmp[1].
			tmp[i] = buf[(first + i) % maxSize];
		}

		buf = tmp;
		maxSize = newSize;
		first = 0;
		numElements = count;
		// When the copy fills the new array, next wraps to 0, matching the state put would leave.
		next = count == newSize ? 0 : count;
	}

	/**
	 * 刚执行的 put 是否使缓冲区由空变为非空。
	 */
	public boolean wasEmpty() {
		return numElements == 1;
	}

	/**
	 * 刚执行的 get 之前缓冲区是否是满的。
	 */
	public boolean wasFull() {
		return numElements + 1 == maxSize;
	}
}
