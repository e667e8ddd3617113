/*
 * Brings up application-wide services when the web context starts and tears them down when it
 * stops. Start-up names the application after the context path, starts connectors, records the
 * application directory, and launches the task manager and message subscriber threads when their
 * properties enable them. Shut-down halts those threads, releases registries, caches, pools and
 * connections, then empties the context's folder in the system temp directory.
 */
package wsa.transport.http;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import message.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.ReflectionUtils;
import util.SingletonRegistry;

import wsa.cache.CacheManager;
import wsa.cache.RedisPoolUtils;
import wsa.connector.ConnectorManager;
import wsa.connector.JdbcConnector;
import wsa.log.AuditLogManager;
import wsa.mail.MailUtils;
import wsa.msg.pubsub.MsgSubscriber;
import wsa.msg.pubsub.PubSubProperties;
import wsa.scheduler.TaskManager;
import wsa.scheduler.TaskProperties;
import wsa.security.SessionRegistry;
import wsa.util.Constants;

/**
 * 启动时初始化
 *
 */
public class StartupListener implements ServletContextListener {
	private static final Log log = LogFactory.getLog(StartupListener.class);
	public StartupListener() {}
	
	public void contextInitialized(ServletContextEvent event) {
        ServletContext scx = event.getServletContext();
        // An empty context path becomes ROOT and "/shop" becomes shop; contextDestroyed repeats
        // this so both phases use the same name.
        String ctxPath = scx.getContextPath();
        if(ctxPath==null || ctxPath.trim().length()==0)
            ctxPath = "ROOT";
        if (ctxPath.startsWith("/"))
            ctxPath = ctxPath.substring(1);
        
        //setApplication
        Messages msgs = Messages.getInstance();
        msgs.setAppName(ctxPath);
        
        //startup Connectors
        ConnectorManager cmgr = ConnectorManager.getInstance();
        // Connector start and schema sync failures are only printed, so startup goes on even
        // without working connectors.
        try {
            cmgr.startConnectors();
            tools.AnnotationDBSync.syncAll();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        jdbc.ConnectionHolder.removeObjectHolder();
        
        //Application Dir
        String scxRealPath = scx.getRealPath("/");
        // getRealPath gives null when the container cannot map the web root to a directory; the
        // resource URL path is then used, and APPLICATION_DIR stays null if that also fails.
        if(scxRealPath == null){
        	try {
				scxRealPath = scx.getResource("/").getPath();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        Constants.APPLICATION_DIR=scxRealPath;
        
        //Startup the TaskManager
        boolean taskswitch = TaskProperties.isSchedule();
        if(taskswitch){
			 try {
				 JdbcConnector jc = cmgr.getDefaultConnector();
				 TaskManager taskMgr = TaskManager.getInstance();
				 taskMgr.setConnector(jc);
				 // Scales the configured delay by 1000, e.g. 5 becomes 5000.
				 taskMgr.setDelay(TaskProperties.getDelay()*1000);
				 taskMgr.setGroupId(TaskProperties.getGroudId());
				 taskMgr.initialize(TaskProperties.getCorePoolSize(),
				    			TaskProperties.getMaxPoolSize(),
				    			TaskProperties.getKeepAliveTime(),
				    			 TaskProperties.getBlockSize());
				 // The task manager runs on its own named thread; a failure while setting it up is
				 // logged and the listener carries on to the subscriber.
				 Thread t = new Thread(taskMgr);
				 t.setName("TaskManager");
				 t.start();
			 } catch (Exception e) {
				log.error("The TaskManager Lancher has failed.", e);
				e.printStackTrace();
			 }  
	    }
        
        //Message Channel & Message Subscriber Startup
        boolean pubsubswitch = PubSubProperties.isEnable();
        if(pubsubswitch){
	         try {
	            MsgSubscriber msgSubscriber = MsgSubscriber.getInstance(PubSubProperties.getPattern());
	         	msgSubscriber.initialize(PubSubProperties.getCorePoolSize(),
		                   PubSubProperties.getMaxPoolSize(),
			               PubSubProperties.getKeepAliveTime(),
			               PubSubProperties.getBlockSize());	    			
	        	msgSubscriber.setName("Message Subscriber");
	        	msgSubscriber.start();
	         } catch (Exception e) {
	         	log.error("The Message Subscriber has failed.", e);
	         	e.printStackTrace();
	         }   	
         }  
	}
    
    /**
     * Task threads are halted first, before any connector, pool or registry below is closed.
     */
    public void contextDestroyed(ServletContextEvent event) {
    	//关闭TASK相关线程
      	TaskManager.getInstance().halt() ;
    	
        //shutdowning connectors
        try {
        	String ctxPath = event.getServletContext().getContextPath();
        	if(ctxPath==null || ctxPath.trim().length()==0)
        		ctxPath = "ROOT";
        	if (ctxPath.startsWith("/"))
        		ctxPath = ctxPath.substring(1);
        	
        	//关闭相关session里做的缓冲
        	SessionRegistry registry = SessionRegistry.getInstance();
        	// All these steps share one try, so an exception from any of them skips every later
        	// one, including the temp-file cleanup.
        	registry.destroy();
        	//关闭缓存中的数据
        	CacheManager.getInstance().shutdown();
        	//关闭数据库连接池
        	ConnectorManager.getInstance().destroy();
        	//释放单例
        	SingletonRegistry.getInstance().destroySingletons();
        	//关闭日志
        	AuditLogManager.getInstance().close();
        	//关闭消息
        	Messages.getInstance().destroy();
        	//关闭反射的缓存
        	ReflectionUtils.destroy();
        	//关闭订阅消息
        	MsgSubscriber.getInstance().halt();
        	//关闭redis连接池
        	RedisPoolUtils.destroyRedisPool();
        	//关闭邮箱连接
        	MailUtils.destroy();
    		//文件清除
        	String tmpdir=System.getProperty("java.io.tmpdir")+File.separator+ctxPath;
        	// Deletes the direct entries of tmpdir/contextName, e.g. /tmp/shop; the folder itself
        	// is kept, and a subfolder that still holds files stays because File.delete does not
        	// remove non-empty directories.
        	File f=new File(tmpdir);
        	if(f.exists()){
        		File[] fs=f.listFiles();
        		for(int i=0;i<fs.length;i++){
        			File fl=fs[i];
        			if(fl.exists()){
        				fl.delete();
        			}
        		}
        	}
        	
        	log.info("the StartupListener is shutdowning....");
            
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
    }
}
