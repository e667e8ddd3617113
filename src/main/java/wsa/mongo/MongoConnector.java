/*
 * Adapts the shared MongoDBManager singleton to the Connector lifecycle. init copies the
 * properties into a string map and has the manager build a database handle, logging any failure
 * and rethrowing it as ConnectorException. start does nothing, and stop closes the manager's
 * current client.
 */
package wsa.mongo;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wsa.connector.Connector;
import wsa.connector.ConnectorException;

public class MongoConnector implements Connector {

	private static final Log log = LogFactory.getLog(MongoConnector.class);
	private String connectorName;
	private MongoDBManager dbMgr = MongoDBManager.getInstance();
	
	public void setConnectorName(String connectorName) {
		this.connectorName = connectorName;
		
	}

	public String getConnectorName() {
		return connectorName;
	}

	public void init(Properties props) throws ConnectorException {
		Map<String, String> map = new HashMap<String, String>();
		Set<Entry<Object, Object>> set =  props.entrySet();
		for(Entry<Object, Object> e : set) {
			// Both casts assume String keys and values; any other type throws ClassCastException
			// here, outside the try, so it is not wrapped.
			map.put((String)e.getKey(), (String)e.getValue());
		}
		try {
			dbMgr.createMongoDB(map);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new ConnectorException(e);
		}
	}

	public void start() throws ConnectorException {
	}

	/**
	 * Because the manager is shared, a later getDB call rebuilds from mongo.properties, not from
	 * the properties passed to init.
	 */
	public void stop() throws ConnectorException {
		dbMgr.close();
	}

}
