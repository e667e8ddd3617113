/*
 * Serializable holder for one outgoing mail: sender details, To addresses with their names, Cc
 * addresses, subject, content and attachments. The attachment map is created lazily.
 * putFileAttachment makes a HashMap on first use, while putAllFileAttachment with no map yet
 * adopts the caller's map itself, so later puts write into that map.
 */
package wsa.mail;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailInfo implements Serializable{
	
	private String fromAddr;
	private String fromUserName;
	private String fromOrgName;
	private String fromUserPhone;
	
	private List<String> recipientTos;
	private List<String> recipientToNames;
	private List<String> recipientCcs;
	private String subject;
	private String content;
	/**
	 * Maps file name to file path, so a second attachment with the same name replaces the first
	 * path.
	 */
	private Map<String, String> fileAttachment;
	
	public String getFromAddr() {
		return fromAddr;
	}
	public void setFromAddr(String fromAddr) {
		this.fromAddr = fromAddr;
	}
	public List<String> getRecipientTos() {
		return recipientTos;
	}
	public void setRecipientTos(List<String> recipientTos) {
		this.recipientTos = recipientTos;
	}
	public List<String> getRecipientCcs() {
		return recipientCcs;
	}
	public void setRecipientCcs(List<String> recipientCcs) {
		this.recipientCcs = recipientCcs;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public Map<String, String> getFileAttachment() {
		return fileAttachment;
	}
	public void putFileAttachment(String fileName, String filePath) {
		if(this.fileAttachment == null){
			this.fileAttachment = new HashMap<String, String>();
		}
		this.fileAttachment.put(fileName, filePath);
	}
	public void putAllFileAttachment(Map<String, String> attachment) {
		if(this.fileAttachment == null){
			this.fileAttachment = attachment;
		}else{
			// Paths for names already present are overwritten by the incoming ones.
			this.fileAttachment.putAll(attachment);
		}
	}
	public String getFromUserName() {
		return fromUserName;
	}
	public void setFromUserName(String fromName) {
		this.fromUserName = fromName;
	}
	public List<String> getRecipientToNames() {
		return recipientToNames;
	}
	public void setRecipientToNames(List<String> recipientToNames) {
		this.recipientToNames = recipientToNames;
	}
	public String getFromOrgName() {
		return fromOrgName;
	}
	public void setFromOrgName(String fromOrgName) {
		this.fromOrgName = fromOrgName;
	}
	public String getFromUserPhone() {
		return fromUserPhone;
	}
	public void setFromUserPhone(String fromUserPhone) {
		this.fromUserPhone = fromUserPhone;
	}
	
	
}
