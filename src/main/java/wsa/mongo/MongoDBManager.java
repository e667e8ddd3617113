/*
 * Holds one process-wide MongoDB database handle and builds it from a map with the keys servers,
 * dbname, user and password. createMongoDB parses host:port entries, opens a client, optionally
 * authenticates, then swaps the new handle in and closes the previous client. close drops the
 * handle. getDB builds it lazily from mongo.properties on first use or after close, using
 * double-checked locking on the volatile field. If that build fails, getDB returns null.
 */
package wsa.mongo;

import com.mongodb.DB;
import com.mongodb.Mongo;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import message.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.StringUtils;

/**
 * MongoDB Manager.
 *
 */
public class MongoDBManager {

	private static final Log log = LogFactory.getLog(MongoDBManager.class);
	private static final MongoDBManager mgr = new MongoDBManager();
	private static final String MONGO_PREFIX = "mongo.";
	private static final String MONGO_PROPERTIES = "mongo.properties";
	private static final String SERVERS = "servers";
	private static final String DBNAME = "dbname";
	private static final String USER = "user";
	private static final String PASSWORD = "password";
	private static final String SLAVEOK = "slaveOk";
	
	private volatile DB db;

	private MongoDBManager() {
	}

	/**
	 * Synchronized, and getDB's lazy load holds the same monitor, so two builds never interleave
	 * their swap of db; a blank servers or dbname value throws before any client is opened.
	 */
	synchronized DB createMongoDB(Map<String, String> properties) throws Exception {
		String serversstr = properties.get(SERVERS);
		serversstr = StringUtils.trimToNull(serversstr);
		if (serversstr == null) {
			throw new Exception("Mongo servers is null.");
		}
		// Splitting on a single whitespace character leaves empty tokens between runs of spaces,
		// e.g. "a:1  b:2" gives ["a:1","","b:2"]; the loop drops them, and the trimmed non-null
		// string guarantees at least one entry.
		String[] servers = serversstr.split("[\\s]");
		List<String> servs = new ArrayList<String>();
		for (int i = 0; i < servers.length; i++) {
			String server = servers[i];
			if (server == null || server.length() == 0) {
				continue;
			}
			servs.add(servers[i]);
		}

		String dbname = properties.get(DBNAME);
		dbname = StringUtils.trimToNull(dbname);
		if (dbname == null) {
			throw new Exception("Mongo dbname is null.");
		}

		String user = properties.get(USER);
		user = StringUtils.trimToNull(user);
		String pwd = properties.get(PASSWORD);
		pwd = StringUtils.trimToNull(pwd);
		String slaveOk = properties.get(SLAVEOK);
		slaveOk = StringUtils.trimToNull(slaveOk);
		
		Mongo mongo = null;
		int size = servs.size();
		// One entry uses the single-address constructor and two or more use the list constructor;
		// an entry without a colon and numeric port, e.g. "host", throws ArrayIndexOutOfBounds or
		// NumberFormatException.
		if (size == 1) {
			String server = servs.get(0);
			String[] strs = server.split("[:]");
			String host = strs[0];
			String port = strs[1];
			mongo = new Mongo(new ServerAddress(host,
					Integer.parseInt(port)));
		} else {
			List<ServerAddress> addrs = new ArrayList<ServerAddress>();
			for (int i = 0; i < size; i++) {
				String server = servs.get(i);
				String[] strs = server.split("[:]");
				String host = strs[0];
				String port = strs[1];
				ServerAddress addr = new ServerAddress(host, Integer.parseInt(port));
				addrs.add(addr);
			}
			mongo = new Mongo(addrs);
		}
		// Acknowledged writes go as write commands; unacknowledged ones as legacy OP_INSERT/OP_UPDATE.
		mongo.setWriteConcern(WriteConcern.ACKNOWLEDGED);
		DB database = mongo.getDB(dbname);
		// Authentication runs only when both user and password are non-blank; if it returns false
		// or throws, finally closes the new client so it is not left open, and a false result
		// becomes an exception.
		if (user != null && pwd != null) {
			boolean auth = false;
			try {
				auth = database.authenticate(user, pwd.toCharArray());
			} finally {
				if (!auth) {
					mongo.close();
				}
			}
			if (!auth) {
				throw new Exception("MongoDB Authentication failed.");
			}
		}
		// The new handle is published before the old client is closed, so db never points at a
		// closed client during the swap.
		DB old = this.db;
		this.db = database;
		if (old != null) {
			old.getMongo().close();
		}
		return database;
	}

	void close() {
		if (this.db != null) {
			this.db.getMongo().close();
			this.db = null;
		}
	}
	
	/**
	 * Unlike the connector path, failures here are only logged, which leaves db null for getDB to
	 * return.
	 */
	private void initStandBy() {
		Properties prop = Messages.loadProperties(MONGO_PROPERTIES);
		Map<String, String> map = new HashMap<String, String>();
		Set<Entry<Object, Object>> set =  prop.entrySet();
		for(Entry<Object, Object> e : set) {
			map.put((String)e.getKey(), (String)e.getValue());
		}
		try {
			createMongoDB(map);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public DB getDB() {
		if (this.db == null) {
			synchronized (this) {
				if (this.db == null) {
					this.initStandBy();
				}
			}
		}
		return this.db;
	}

	public static MongoDBManager getInstance() {
		return mgr;
	}

}
