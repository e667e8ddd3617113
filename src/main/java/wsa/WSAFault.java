package wsa;

import java.rmi.RemoteException;

import util.ExceptionUtils;

/**
 * DES:WSA 服务异常
 */
public class WSAFault extends RemoteException {
	private static final long serialVersionUID = -374933082062124907L;
	/** 异常码  */
	private String faultCode;
	/** 异常简述  */
	private String reason;
	/** 异常详细信息  */
	private String detail;

	/**
	 * 构造方法
	 * @param message String
	 */
	public WSAFault(final String message) {
		super(message);
		// "无" is the fault code used whenever none is given.
		this.faultCode = "无";
		this.reason = message;
		this.detail = message;
	}

	/**
	 * 构造方法
	 * @param message String
	 * @param faultCode String
	 */
	public WSAFault(final String message, String faultCode) {
		super(message);
		this.faultCode = faultCode;
		this.reason = message;
		this.detail = message;
	}

	/**
	 * 构造方法
	 * @param cause Throwable
	 */
	public WSAFault(final Throwable cause) {
		// This constructor and the two below call the no-argument RemoteException constructor, so
		// getMessage() is null and the cause is not chained; its stack trace is kept as text in
		// detail.
		this.faultCode = "无";
		// An exception without a message falls back to its simple class name, e.g.
		// "NullPointerException", so reason is never null here.
		this.reason = cause.getMessage();
		if (this.reason == null)
			this.reason = cause.getClass().getSimpleName();
		this.detail = ExceptionUtils.getStackTrace(cause);
	}

	/**
	 * 构造方法
	 * @param faultCode String
	 * @param reason String
	 * @param detail String
	 */
	public WSAFault(String faultCode, String reason, String detail) {
		this.faultCode = faultCode;
		this.reason = reason;
		this.detail = detail;
	}

	/**
	 * 构造方法
	 * @param message String
	 * @param cause Throwable
	 */
	public WSAFault(final String message, final Throwable cause) {
		this.faultCode = "无";
		this.reason = message;
		this.detail = ExceptionUtils.getStackTrace(cause);
	}

	/**
	 * DES:取得异常详细信息
	 * @return String 异常详细信息，为空时返回空串
	 */
	public String getDetail() {
		// Null becomes "" here and in getReason, but getFaultCode returns null as given.
		return detail == null ? "" : detail;
	}

	/**
	 * DES:设置异常详细信息
	 * @param detail String
	 */
	public void setDetail(String detail) {
		this.detail = detail;
	}

	/**
	 * DES:取得异常码
	 * @return String
	 */
	public String getFaultCode() {
		return faultCode;
	}

	/**
	 * DES:设置异常码
	 * @param faultCode String
	 */
	public void setFaultCode(String faultCode) {
		this.faultCode = faultCode;
	}

	/**
	 * DES:取异常简述
	 * @return String
	 */
	public String getReason() {
		return reason == null ? "" : reason;
	}

	/**
	 * DES:设置异常简述
	 * @param reason String
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}

}
