package stubs;

import java.util.Properties;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import message.Messages;

/**
 * Stand-in for a MongoDB server (with GridFS): hands on to mongo-java-server with its in-memory
 * backend, listening on the first host:port of {@code servers} in mongo.properties
 * (127.0.0.1:27117). No authentication; the data lives as long as the process. It has no
 * {@code group} command.
 */
public final class MongoStandIn {
	private static MongoServer server;

	private MongoStandIn() {
	}

	public static synchronized void start() {
		if (server != null)
			return;
		Properties p = Messages.loadProperties("mongo.properties");
		String[] hostPort = p.getProperty("servers").trim().split("\\s+")[0].split(":");
		server = new MongoServer(new MemoryBackend());
		server.bind(hostPort[0], Integer.parseInt(hostPort[1]));
	}

	public static synchronized void stop() {
		if (server != null)
			server.shutdownNow();
		server = null;
	}
}
