package wsa.xml;

/**
 * An unsynchronized stack of strings backed by an array, used for the open element names.
 */
public class FastStack {

	private String[] items = new String[16];

	private int size;

	public void push(String item) {
		if (size == items.length) {
			String[] newItems = new String[items.length * 2];
			System.arraycopy(items, 0, newItems, 0, size);
			items = newItems;
		}
		items[size++] = item;
	}

	/**
	 * Removes and returns the top item.
	 * 
	 * @throws java.util.EmptyStackException when the stack is empty
	 */
	public String pop() {
		if (size == 0)
			throw new java.util.EmptyStackException();
		String item = items[--size];
		items[size] = null;
		return item;
	}

	public void clear() {
		for (int i = 0; i < size; i++) {
			items[i] = null;
		}
		size = 0;
	}
}
