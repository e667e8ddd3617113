package support;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: starts the web app (src/main/webapp with its web.xml) in Jetty on a free
 * localhost port, with the test class path as its own, so that tests see the same singletons
 * as the running web app.
 */
public final class WebApp {
	private static Server server;
	private static int port;

	private WebApp() {
	}

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		// JSP support (apache-jsp): its initializer is found by the annotation configuration
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
		ctx.setParentLoaderPriority(true);
		ctx.setThrowUnavailableOnStartupException(true);
		server.setHandler(ctx);
		server.start();
		port = connector.getLocalPort();
	}

	public static synchronized void stop() throws Exception {
		if (server == null)
			return;
		server.stop();
		server.join();
		server = null;
	}

	public static String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}
}
