/*
 * Handles mail account records and tests them against their servers. before runs ahead of an
 * account update. It skips deletes and encrypts the submitted password, and when the row is marked
 * default it first resets if_default on all of the user's wml_account rows. testMail loads one
 * account by pkid and runs four checks in order: SMTP socket reach, SMTP login and send,
 * receive-server socket reach, and receive-store login with inbox open. It writes a success or
 * failure line for each into the response, as an svl element inside the operation's Response
 * element.
 */
package wsa.mail;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import util.CipherUtils;
import util.LabelValue;

import wsa.connector.ConnectorException;
import wsa.context.MessageContext;
import wsa.interceptor.BeforeInterceptor;
import wsa.model.ParamInMessage;
import wsa.model.UpdateInMessage;
import wsa.xml.XmlBufferWriter;

public class MailHandler implements BeforeInterceptor{
	@Override
	public void before(MessageContext msgContext) throws ConnectorException {
		
		UpdateInMessage uim = (UpdateInMessage)(msgContext.getInMsg());
		String type=uim.getType();
		if ("delete".equals(type))
			return;
		
		// Only the first row is handled; the map is changed in place, so the encrypted password
		// replaces the plain one in the row being saved.
		Map<String, String> map=(Map) uim.getRows().get(0);
		String pwd = map.get("PWD");
		String ifDefault = map.get("IF_DEFAULT");

		try {
			
			map.put("PWD", CipherUtils.encrypt(pwd));
			
			// 如果默认值为true，先变更原有默认值
			if ("1".equals(ifDefault)) {
				// Every account of the current user is set to 0, including the one being edited;
				// the submitted IF_DEFAULT of "1" stays in the row map.
				PreparedStatement pstmt = ConnectionHolder.getCurrentConnection().prepareStatement("update wml_account set if_default = 0 where user_id = ?");
				pstmt.setString(1, msgContext.getUser().getUserId());
				pstmt.executeUpdate();
				pstmt.close();
			}
		} catch (Exception e) {
			// Any failure, including one while encrypting, is wrapped as a ConnectorException.
			throw new ConnectorException(e);
		}
	}


	public void testMail(MessageContext msgContext) throws ConnectorException {
		
		Connection conn = ConnectionHolder.getCurrentConnection();
		ParamInMessage pim = (ParamInMessage) (msgContext.getInMsg());
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		
		String operationResponse = pim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		
		// The first parameter value is the account pkid; if it isn't an integer, the
		// NumberFormatException escapes, since only SQLException is caught below.
		String mailId = ((LabelValue)pim.getVls().get(0)).getValue();
		
		String mailAddr = null;
		String account = null;
		String pwd = null;
		String recvType = null;
		String recvHost = null;
		int recvPort = 0;
		int recvSsl = 0;
		String smtpHost = null;
		int smtpPort = 0;
		int smtpSsl = 0;
		int needValid = 0;
		PreparedStatement pstmt = null;
		
		try {
			
			pstmt = conn.prepareStatement("select email, account, pwd, recv_type, recv_host, recv_port, recv_ssl, smtp_host, smtp_port, smtp_ssl, need_valid from wml_account where pkid = ?");
			pstmt.setInt(1, Integer.parseInt(mailId));
			ResultSet rs = pstmt.executeQuery();
			// If no row matches, the fields keep their defaults (null hosts and type, port 0), and
			// each check below fails and reports that instead of throwing.
			if (rs.next()) {
				mailAddr = rs.getString(1);
				account = rs.getString(2);
				pwd = CipherUtils.decrypt(rs.getString(3)); // stored encrypted by before()
				recvType = rs.getString(4);
				recvHost = rs.getString(5);
				recvPort = rs.getInt(6);
				recvSsl = rs.getInt(7);
				smtpHost = rs.getString(8);
				smtpPort = rs.getInt(9);
				smtpSsl = rs.getInt(10);
				needValid = rs.getInt(11);
			}
			rs.close();
			pstmt.close();
			
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
		}
		
		
		
		// Each check has its own try, so a failure is written to the report and the later checks
		// still run.
		StringBuilder sb = new StringBuilder();
		//测试SMTP
		try {
			sb.append("查找发送邮件服务器（SMTP）");
			
	        // A bare TCP connect with a 5-second timeout only checks that the host and port are
	        // reachable; the socket is closed whether or not it connects.
	        Socket server = new Socket();
            InetSocketAddress address = new InetSocketAddress(smtpHost, smtpPort); 
            try {
                server.connect(address, 5000);//5秒timeout
            } finally {
                server.close();
            }
            
            sb.append("：成功。\n");
		} catch(Exception e) {
			sb.append(":失败，" + e.getMessage() + "。\n");
		}
		
		try {
			sb.append("登录并发送邮件到邮件服务器（SMTP）");
			
			Properties p = new Properties();
			// SMTP auth is turned on only when need_valid is 1, and only then does the session get
			// an Authenticator returning the account and decrypted password.
			if(needValid == 1)
				p.put("mail.smtp.auth","true");
			p.put("mail.smtp.host", smtpHost);
			p.put("mail.smtp.port", String.valueOf(smtpPort));
			
			//SSL
			if(smtpSsl == 1){
	            // With fallback false, a failed SSL handshake fails the check instead of retrying
	            // over a plain socket.
	            p.setProperty("mail.smtp.socketFactory.class", MailConstants.SSL_FACTORY);  
	            p.setProperty("mail.smtp.socketFactory.fallback", "false");  
	            p.setProperty("mail.smtp.socketFactory.port", String.valueOf(smtpPort));  
			}
            
            Session session = null;
			final String usrname = account;
			final String mpawd = pwd;
            if(needValid == 1)//需要认证
            	session =Session.getInstance(p, new Authenticator(){
					@Override
					public PasswordAuthentication getPasswordAuthentication(){
						return new PasswordAuthentication(usrname, mpawd);
					}
				});
            else
            	session = Session.getInstance(p);
            Message msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(mailAddr));
    		// A fixed test message goes to a fixed recipient, sent from the account's own address.
    		msg.setRecipient(Message.RecipientType.TO, new InternetAddress("services@mail.example"));
    		msg.setSentDate(new Date());
    		msg.setSubject("这是一封测试邮件。");    		
    		msg.setContent("这是一封测试邮件。", "text/html; charset=utf-8");
    		Transport.send(msg);
            session = null;
            
            sb.append("：成功。\n");

		} catch(Exception e) {
			e.printStackTrace();
			sb.append(":失败，" + e.getMessage() + "。\n");
		}
		
		try {
			sb.append("查找接受邮件服务器（");
			sb.append(recvType);
			sb.append("）");

            Socket server = new Socket();
            InetSocketAddress address = new InetSocketAddress(recvHost, recvPort); 
            try {
                server.connect(address, 5000);//5秒timeout
            } finally {
                server.close();
            }
            
            sb.append("：成功。\n");
			
		}catch (Exception e) {
			sb.append(":失败，" + e.getMessage() + "。\n");	
		}
		
		try {
			sb.append("登录到接受邮件服务器并检查邮件信息（");
			sb.append(recvType);
			sb.append("）");
			
			Properties p = new Properties();
			// The receive type lowercased, e.g. "POP3" becomes "pop3", names both the
			// mail.pop3.socketFactory properties and the URLName scheme.
			String protocol = recvType.toLowerCase();
			p.setProperty("mail.transport.protocol", protocol);
			
			//SSL
			if(recvSsl == 1){
	            p.setProperty("mail."+protocol+".socketFactory.class", MailConstants.SSL_FACTORY);  
	            p.setProperty("mail."+protocol+".socketFactory.fallback", "false");  
	            p.setProperty("mail."+protocol+".socketFactory.port", String.valueOf(recvPort));  
			}
		 	     

			Session session = Session.getInstance(p);
			// The URLName carries host, port, account and password, so store.connect() with no
			// arguments logs in with them.
			URLName urln = new URLName(protocol, recvHost, recvPort, null, account, pwd);
	        Store store = session.getStore(urln);
	        
	        store.connect();
	        try {
	            Folder inbox = store.getFolder("INBOX");
	            // Opening read-only and closing with false leaves every message unchanged and
	            // expunges nothing.
	            inbox.open(Folder.READ_ONLY);
	            inbox.close(false);
	                    
	        } finally {
	            store.close();
	        }

			sb.append("：成功。\n");
		} catch (Exception e) {
			e.printStackTrace();
			sb.append(":失败，" + e.getMessage() + "。\n");
		}
		
		
		xbw.writeStartElement("svl");
		xbw.writeCharacters(sb.toString());
		xbw.writeEndElement();
		// The first call closes svl, this one closes the operation's Response element.
		xbw.writeEndElement();
	}
	
	
}
