/*
 * Mutable serializable bean for one mail account: owner and address, login and pwd, the receiving
 * server (recvType, host, port, SSL) and the SMTP server (host, port, SSL), plus the needValid and
 * ifDefault flags. Nothing is validated here.
 */
package wsa.mail;

import java.io.Serializable;

/**
 * 邮箱账号信息，对应表 WML_ACCOUNT / WML_SYS_ACCOUNT 的一行（属性名由列名转换而来，如 USER_ID -> userId）。
 * 标志列（RECV_SSL、SMTP_SSL、NEED_VALID、IF_DEFAULT）以数字 1/0 存储，1 为 true。
 */
public class MailAccount implements Serializable {
	/**
	 * Fixed serialization id, so serialized accounts stay readable as long as the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private int pkid;
	private String userId;
	private String email;
	private String account;
	private String pwd;
	private String recvType;
	private String recvHost;
	/**
	 * An int, so the port is 0 until set, as are smtpPort and pkid.
	 */
	private int recvPort;
	private boolean recvSsl;
	private String smtpHost;
	private int smtpPort;
	private boolean smtpSsl;
	private boolean needValid;
	/**
	 * The boolean getters use the is prefix, so the bean property names stay ifDefault and
	 * needValid.
	 */
	private boolean ifDefault;

	public int getPkid() {
		return pkid;
	}

	public void setPkid(int pkid) {
		this.pkid = pkid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getRecvType() {
		return recvType;
	}

	public void setRecvType(String recvType) {
		this.recvType = recvType;
	}

	public String getRecvHost() {
		return recvHost;
	}

	public void setRecvHost(String recvHost) {
		this.recvHost = recvHost;
	}

	public int getRecvPort() {
		return recvPort;
	}

	public void setRecvPort(int recvPort) {
		this.recvPort = recvPort;
	}

	public boolean isRecvSsl() {
		return recvSsl;
	}

	public void setRecvSsl(boolean recvSsl) {
		this.recvSsl = recvSsl;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public boolean isSmtpSsl() {
		return smtpSsl;
	}

	public void setSmtpSsl(boolean smtpSsl) {
		this.smtpSsl = smtpSsl;
	}

	public boolean isNeedValid() {
		return needValid;
	}

	public void setNeedValid(boolean needValid) {
		this.needValid = needValid;
	}

	public boolean isIfDefault() {
		return ifDefault;
	}

	public void setIfDefault(boolean ifDefault) {
		this.ifDefault = ifDefault;
	}
}
