package wsa.model;

import java.io.Serializable;

/**
 * The result of a submit operation; only its data is written back to the client.
 */
public class SubmitResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object data;

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
