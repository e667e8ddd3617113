/*
 * Runs the audit log against a Mongo database through the "mongo" connector alias, with events
 * stored per type in AUDIT_LOGS_<type> collections. The start method puts the connector list,
 * writer class and connector name into the shared properties, and switches commons-logging to
 * MongoDbLog, before the web app starts. Each test then drives the app or appends an event, and
 * polls the matching collection. Errors logged through commons-logging are expected to turn into
 * ERROR events.
 */
package wsa.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.LogFactory;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFS;

import message.Messages;
import stubs.MongoStandIn;
import support.Browser;
import support.WebApp;
import wsa.connector.ConnectorManager;
import wsa.msg.pubsub.MsgPublisher;
import wsa.mongo.MongoConnector;
import wsa.mongo.MongoDBManager;

/** The audit log with the Mongo writer, a "mongo" connector alias and MongoDbLog, against stubs.MongoStandIn. */
public class MongoAuditLogTest {
	/**
	 * Set in start once the app is running; shared by await and the GridFS lookups.
	 */
	static DB db;

	@BeforeClass
	public static void start() throws Exception {
		MongoStandIn.start();
		Properties p = Messages.getInstance().getProperties();
		// Both the oracle and mongo connectors are listed, so "mongo" can be looked up as a
		// MongoConnector.
		p.setProperty("connectors.list", "oracle,mongo");
		p.setProperty("auditlog.driverclass", "wsa.log.writer.MongoLogWriter");
		p.setProperty("auditlog.connector", "mongo");
		// commons-logging's Log setting (commons-logging.properties in the README), for the loggers made from here on
		System.setProperty("org.apache.commons.logging.Log", "wsa.log.MongoDbLog");
		// Drops the cached LogFactory instances, so loggers created after this read the new Log
		// system property.
		LogFactory.releaseAll();
		WebApp.start();
		db = MongoDBManager.getInstance().getDB();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
		MongoStandIn.stop();
	}

	/**
	 * Polls the type's collection up to 100 times, 50 ms apart. It returns the first document
	 * matching the query, or throws an AssertionError that names the type and the query.
	 */
	static DBObject await(String type, DBObject query) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(50)) {
			DBObject o = db.getCollection("AUDIT_LOGS_" + type).findOne(query);
			if (o != null)
				return o;
		}
		throw new AssertionError("no " + type + " event " + query);
	}

	/**
	 * Audit details sit in the LOG_INFO sub-document; the queries address them as LOG_INFO.<key>.
	 */
	static DBObject info(DBObject event) {
		return (DBObject) event.get("LOG_INFO");
	}

	@Test
	public void loginServiceCallLogoffPublishAndInterfaceGoToMongo() throws Exception {
		assertTrue(ConnectorManager.getInstance().getConnector("mongo") instanceof MongoConnector);
		Browser b = new Browser();
		b.login("user1", "user@123");
		b.call("demo", "list", "<list xmlns=\"demo\" type=\"Select\"><Select/></list>");
		// The service call is expected as a VISIT event by operator id "2" with operation "list".
		assertEquals("list", info(await("VISIT", new BasicDBObject("OPERATOR_ID", "2"))).get("OPERATION"));
		b.get("/pub/j_security_checkoff");
		// After the logoff, the login event for USER1 is expected to be marked FINISHED, with a
		// logout time and the server session id.
		DBObject login = await("LOGIN", new BasicDBObject("OPERATOR", "USER1").append("LOG_INFO.LOGIN_STATE", "FINISHED"));
		assertNotNull(info(login).get("LOGOUT_TIME"));
		assertEquals(b.serverSessionId(), info(login).get("JSESSIONID"));

		try {
			// Publishing can throw when Redis is not reachable; the test only checks the PUBSUB
			// event.
			MsgPublisher.publish("nobody.listens", "hello");
		} catch (RuntimeException redisDown) {
			// the event is written either way
		}
		Object pubFile = info(await("PUBSUB", new BasicDBObject("LOG_INFO.CHANNEL", "nobody.listens"))).get("PubSubFileId");
		// The event stores the GridFS file id as a string, and it must resolve in the pubsubfile
		// bucket.
		assertNotNull(new GridFS(db, "pubsubfile").findOne(new ObjectId((String) pubFile)));

		// No class in the code builds an INTERFACE event: one as the writer reads it.
		LogEvent e = new LogEvent();
		e.setEventType(EventType.INTERFACE);
		Map<String, Object> in = new HashMap<String, Object>();
		in.put("Inbound", "<?xml version=\"1.0\"?><req><a>x</a><b>y</b></req>");
		e.setLogInfo(in);
		AuditLogManager.getInstance().appendLog(e);
		DBObject itf = info(await("INTERFACE", new BasicDBObject()));
		// The expected Inbound value is the element texts joined by a space: x and y give "x y".
		assertEquals("x y", itf.get("Inbound"));
		// the file is the message without its XML declaration
		assertEquals(27, new GridFS(db, "interfacefile").findOne(new ObjectId((String) itf.get("InboundFileId"))).getLength());
	}

	@Test
	public void mainPageAsksTheWriterForTheModuleRatio() throws Exception {
		Browser b = new Browser();
		b.login("user1", "user@123");
		Browser.Response r = b.get("/main");
		assertEquals(200, r.status);
		// The stand-in has no group command: MainServlet shows its fallback entry.
		assertTrue(r.text(), r.text().contains("<pre id=\"modules\">MongoDB无法连接，请联系管理员。 (, null): 0\n</pre>"));
	}

	@Test
	public void errorLoggedThroughMongoDbLogIsAnErrorEvent() throws Exception {
		Browser b = new Browser();
		b.login("user1", "user@123");
		// Proc_UserInfo called with its in parameter alone fails (it has three); ConnectorException logs the SQL error.
		b.call("demo", "userinfo", "<userinfo xmlns=\"demo\" type=\"Sp\"><Sp><inParam><P_USER_ID type=\"string\">1</P_USER_ID>"
				+ "</inParam></Sp></userinfo>");
		// The error is found by the class that logged it. Level, method, a numeric line number and
		// the stack trace are stored as separate LOG_INFO fields.
		DBObject err = info(await("ERROR", new BasicDBObject("LOG_INFO.className", "wsa.connector.ConnectorException")));
		assertEquals("ERROR", err.get("level"));
		assertEquals("translateSQLException", err.get("method"));
		assertTrue(err.toString(), ((String) err.get("lineNumber")).matches("\\d+"));
		assertTrue(err.toString(), ((String) err.get("stackTrace")).startsWith("org.h2.jdbc.JdbcSQLSyntaxErrorException"));
	}
}
