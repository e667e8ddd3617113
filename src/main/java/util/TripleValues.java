package util;

import java.io.Serializable;

/**
 * 三元组. The String bounds let raw-type users read String values directly.
 */
public class TripleValues<A extends String, B extends String, C extends String> implements Serializable {
	private static final long serialVersionUID = 1L;

	private A one;
	private B two;
	private C three;

	public TripleValues(A one, B two, C three) {
		this.one = one;
		this.two = two;
		this.three = three;
	}

	public A getOne() {
		return one;
	}

	public B getTwo() {
		return two;
	}

	public C getThree() {
		return three;
	}
}
