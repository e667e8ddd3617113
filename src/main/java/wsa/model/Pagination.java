package wsa.model;

import java.io.Serializable;

/**
 * One page of a result: the page size (limit), the page number (offset), the total row count
 * and the rows of the page.
 */
public class Pagination implements Serializable {

	private static final long serialVersionUID = 1L;

	private int limit;

	private int offset;

	private int total;

	private Object data;

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * The rows of the page, normally a List.
	 */
	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
