package stubs;

import java.io.File;
import java.util.Collections;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import message.Messages;

/**
 * Stand-in for an FTP server (the FTP file store, wsa.upload.ftp.FtpStore): hands on to Apache
 * FtpServer (ftpserver-core), listening on ftp.host:ftp.port of wsa.properties (127.0.0.1:2121)
 * with one user, ftp.user / ftp.pwd, who may write and whose home folder is data/ftp (or the
 * folder given to {@link #start(File)}).
 */
public final class FtpStandIn {
	private static FtpServer server;

	private FtpStandIn() {
	}

	public static void start() throws FtpException {
		start(new File("data/ftp"));
	}

	public static synchronized void start(File home) throws FtpException {
		if (server != null)
			return;
		Properties p = Messages.loadProperties("wsa.properties");
		home.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(p.getProperty("ftp.host"));
		listener.setPort(Integer.parseInt(p.getProperty("ftp.port")));
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(p.getProperty("ftp.user"));
		user.setPassword(p.getProperty("ftp.pwd"));
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop();
		server = null;
	}
}
