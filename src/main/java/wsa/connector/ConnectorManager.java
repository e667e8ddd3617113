/*
 * Builds one Connector for each alias in the comma-separated connectors.list property when the
 * singleton is created, loads each alias's <alias>.properties, and caches each connector whose
 * init succeeds under its alias. The first list entry becomes the default that a null name
 * selects. startConnectors and destroy then start or stop every cached connector, and destroy also
 * empties the cache.
 */
package wsa.connector;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import message.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wsa.services.ClassObject;
import wsa.services.ServiceManager;
import wsa.util.LifecycleException;

/**
 * 配置项位于 connectors.list
 */
public class ConnectorManager
{
	private Log log = LogFactory.getLog(ConnectorManager.class);

	public static final String CONNECTOR_LIST = "connectors.list";

	private static final String DEFAULT_CONNECTOR_IMPL = "wsa.connector.JdbcConnector";

	public static final String PROPERTY_EXT = ".properties";

	private static final String CONNECTOR_IMPL_POSTFIX = "connector.impl";

	/**
	 * Created eagerly when the class loads, so the whole configuration is read on the first use of
	 * ConnectorManager.
	 */
	private static ConnectorManager manager = new ConnectorManager();

	private String defaultConnectorName;

	private final Map<String, Connector> connectorCache = new HashMap<String, Connector>();

	public String getDefaultConnectorName()
	{
		return defaultConnectorName;
	}

	/**
	 * 初始化
	 */
	private ConnectorManager()
	{
		Messages msg = Messages.getInstance();
		Properties prop = msg.getProperties();
		String cstr = prop.getProperty(CONNECTOR_LIST);
		String[] connectors = cstr.split("[,]");

		if (connectors == null)
			return;

		Connector jc = null;
		for (int i = 0; i < connectors.length; i++)
		{
			String aliasName = connectors[i];
			// Blank entries are skipped; only index 0 can become the default, so a blank first
			// entry leaves defaultConnectorName null.
			if (aliasName == null || (aliasName = aliasName.trim()).length() == 0)
				continue;

			// default
			if (i == 0)
				defaultConnectorName = aliasName;

			// load properties
			prop = Messages.loadProperties(aliasName + PROPERTY_EXT);
			// connector.impl selects the implementation class and falls back to JdbcConnector; it
			// is removed so that init only sees connection settings.
			String implClass = prop.getProperty(CONNECTOR_IMPL_POSTFIX);
			if (implClass == null || implClass.trim().length() == 0)
				implClass = DEFAULT_CONNECTOR_IMPL;
			else
				prop.remove(CONNECTOR_IMPL_POSTFIX);

			// create the connector
			jc = createConnector(implClass);
			if (jc != null)
			{
				jc.setConnectorName(aliasName);

				// init
				try
				{
					// A connector whose init throws is logged and never cached, so getConnector
					// returns null for its alias.
					jc.init(prop);

					// cache the alias name
					synchronized (connectorCache)
					{
						connectorCache.put(aliasName, jc);
					}
				}
				catch (Exception e)
				{
					log.error("can't initial connector:" + implClass);
				}
			}
		}
	}

	private Connector createConnector(String connectorImpl)
	{
		ServiceManager smgr = ServiceManager.getInstance();
		ClassObject clasz = null;
		Connector connector = null;
		try
		{
			clasz = smgr.getClassObject(connectorImpl);
			// Each of the three failures is logged and returns null, and the constructor then
			// skips that alias.
			connector = (Connector) clasz.getClasz().newInstance();
		}
		catch (ClassNotFoundException e)
		{
			log.error("please provide connector implclass:" + connectorImpl);
		}
		catch (InstantiationException e)
		{
			log.error("can't initial connector:" + connectorImpl);
		}
		catch (IllegalAccessException e)
		{
			log.error("can't access connector:" + connectorImpl);
		}

		return connector;
	}

	public static ConnectorManager getInstance()
	{
		return manager;
	}

	/**
	 * @param name
	 * @return Connector
	 */
	public Connector getConnector(String name)
	{
		// null selects the default alias; a name that is not cached yields null.
		if (name == null)
			name = this.defaultConnectorName;

		Connector jc = connectorCache.get(name);

		return jc;
	}

	/**
	 * 获取默认的数据库连接实例句柄
	 */
	public JdbcConnector getDefaultConnector()
	{
		return (JdbcConnector) getConnector(null);
	}

	/**
	 * 启动所有的数据库连接池
	 */
	public void startConnectors() throws LifecycleException
	{
		Collection<Connector> col = connectorCache.values();
		Iterator<Connector> iter = col.iterator();
		while (iter.hasNext())
		{
			Connector connector = iter.next();
			connector.start();
		}
	}

	/**
	 * Stops all connectors and clears the cache.
	 */
	public void destroy() throws Exception
	{
		synchronized (connectorCache)
		{
			Collection<Connector> col = connectorCache.values();
			Iterator<Connector> iter = col.iterator();

			while (iter.hasNext())
			{
				Connector connector = iter.next();
				// If a stop throws, the loop ends and the cache is not cleared.
				connector.stop();
			}

			connectorCache.clear();
		}

		log.info("the connector Manager is destroying....");
	}
}
