/*
 * Polls a list of scheduled jobs loaded from the ws_task and ws_task_instance tables and hands
 * each due one to a thread pool as a BaseTask. Callers set the connector, and optionally the group
 * id and delay, then call initialize, which loads the rows, creates missing instance rows and
 * builds the pool. The singleton is then run on a thread of its own. Each polling pass and
 * executeOnceTask work on the shared tasks list under pauseLock and record new prev and next times
 * in updateTasks; each pass ends by writing those times back. halt takes the same lock, so it
 * never cuts a pass short.
 */
package wsa.scheduler;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jdbc.JdbcUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.PausableThreadPoolExecutor;

import wsa.connector.ConnectorException;
import wsa.connector.JdbcConnector;
import wsa.log.AuditLogManager;
import wsa.log.EventType;
import wsa.log.LogEvent;
import wsa.services.ClassObject;
import wsa.services.ServiceManager;

/**
 * 定时任务管理器.
 * 
 */
public class TaskManager implements Runnable {
	/**
	 * Eagerly created singleton; with the constructor private, getInstance is the only way to
	 * reach it.
	 */
	private static TaskManager mgr = new TaskManager();
	private BlockingQueue<Runnable> queue;
	private PausableThreadPoolExecutor executor;
	private String groupId;
	private long delay;
	/**
	 * Starts true and turns false only when initialize loaded at least one task, so while it is
	 * false the executor exists and the tasks list was non-empty at load.
	 */
	private boolean halted = true;
	private String localhost;
	/** 轮询间隔 **/
	private long spinInterval = 30000;
	/**
	 * In-memory schedule built by loadTaskInstance; ONCE entries are removed from it once they
	 * have fired.
	 */
	private List<AbstractTaskInfo> tasks;
	/**
	 * Tasks whose times changed since the last flush; updateTaskInstance writes them and clears
	 * the list whether or not the write succeeds.
	 */
	private List<AbstractTaskInfo> updateTasks;
	/**
	 * Used only as a lock; it guards each polling pass, halt and executeOnceTask.
	 */
	private byte[] pauseLock = new byte[0];
	private static final Log log = LogFactory.getLog(TaskManager.class);
	
	private JdbcConnector connector;
	/**
	 * Passed to every BaseTask so that its getConnection can find the matching connection.
	 */
	private String connectorName;

	private TaskManager() {
	}

	/**
	 * 获取任务管理器.
	 * 
	 * @return TaskManager, 任务管理器.
	 */
	public static TaskManager getInstance() {
		synchronized (TaskManager.mgr) {
			return TaskManager.mgr;
		}
	}
	public void setConnector(JdbcConnector connector) {
        this.connector = connector;
        // A null connector keeps any earlier connectorName.
        if (connector != null) {
            connectorName = connector.getConnectorName();
        }
    }
	/**
	 * get group id.
	 * 
	 * @return String, group id.
	 */
	public String getGroupId() {
		return groupId;
	}

	/**
	 * set group id.
	 * 
	 * @param groupId
	 *            , task group id.
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * set startup delay time.
	 * 
	 * @param delay
	 *            , delay time. ms.
	 */
	public void setDelay(long delay) {
		this.delay = delay;
	}

	/**
	 * initilize task manager.
	 */
	public void initialize() {
		initialize(10, 30, 60, 12);
	}

	/**
	 * initlize task manager.
	 * 
	 * @param corePoolSize
	 *            , thread pool core size.
	 * @param maxPoolSize
	 *            , thread pool max size.
	 * @param keepAliveTime
	 *            , thread idle timeout.
	 * @param blockSize
	 *            , queue capacity for tasks.
	 */
	public void initialize(int corePoolSize, int maxPoolSize, int keepAliveTime, int blockSize) {
		// Refuses to initialize while running; after halt it may be called again, which reloads
		// the tasks.
		if (!halted) {
			throw new ConnectorException("定时服务已经启动，不能再执行初始化操作。");
		}
		try {
			// Sizes are raised to floors. For example, initialize(4, 8, 5, 3) gives core 10, max
			// 15, keep-alive 30 seconds and a queue of 12 (core + 2).
			if (corePoolSize < 10) {
				corePoolSize = 10;
			}
			if (maxPoolSize < 10) {
				maxPoolSize = 15;
			}

			if (keepAliveTime < 30) {
				keepAliveTime = 30;
			}

			if (blockSize < corePoolSize) {
				blockSize = corePoolSize + 2;
			}
			loadTaskInstance();
			// With no rows loaded nothing is built and halted stays true, so run exits at once and
			// executeOnceTask refuses.
			if (tasks != null && tasks.size() > 0) {
				updateTasks = new ArrayList<AbstractTaskInfo>(tasks.size());
				// The capacity bounds how many fired tasks can wait for a pool thread.
				queue = new LinkedBlockingQueue<Runnable>(blockSize);
				executor = new PausableThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS,
						queue);
				halted = false;
				InetAddress localAddr = InetAddress.getLocalHost();
				// This address is written as exec_host on every update.
				localhost = localAddr.getHostAddress();
				log.info("Starting TaskManager");
			}

		} catch (Exception e) {
			log.error(e);
			throw new ConnectorException(e);
		}
	}
	
	/**
	 * halt task manager.
	 */
	public void halt() {
		synchronized (pauseLock) {
			// Taking pauseLock waits for any polling pass to finish; the next pass then sees
			// halted and returns.
			if (executor != null) {
				executor.shutdown();
			}
			executor = null;
			halted = true;
		}
	}

	/**
	 * if task manager halted.
	 * 
	 * @return boolean, true task manager halted,otherwise running.
	 */
	public boolean isHalted() {
		return halted;
	}

	public void run() {
		// delay is in milliseconds; an interrupt only cuts the wait short.
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				log.error(e);
			}
		}
		
		while (!halted) {
			try {
				synchronized (pauseLock) {
					// Checked again under the lock because halt may have run during the sleep
					// between passes.
					if (halted) {
						return;
					}

				if (tasks == null || tasks.size() == 0) {

					log.error("there has no tasks running!");
					// break leaves the while loop and ends run, for instance once every loaded
					// task was ONCE and has fired and been removed.
					break;
				}
				long now = System.currentTimeMillis();
				
				for (Iterator<AbstractTaskInfo> it = tasks.iterator(); it.hasNext();) {
					AbstractTaskInfo taskinfo = it.next();
					String taskName = taskinfo.getTaskName();
					String className = taskinfo.getClassName();

					if (taskinfo instanceof IntervalTaskInfo) {
						IntervalTaskInfo itask = (IntervalTaskInfo) taskinfo;
						long startTime = itask.getStartTime();
						int interval = itask.getRepeatInterval();
						long nextTime = itask.getNextTime();

						// Nothing fires until start_time has passed. A nextTime already reached,
						// including 0 for a row whose next_time was NULL, is pulled up to now, so
						// an overdue task fires on the next pass without catching up missed runs.
						// The window below also lets a task fire up to 29 s early. A name still
						// running is skipped with nextTime unchanged, so it fires on the first
						// pass after it finishes.
						if (now <= startTime) {
							continue;
						} else {
							if (now >= nextTime) {
								nextTime = now;
							}
						}
						//增加容错机制，如果当前时间在执行时间前后29秒内，认为执行时间到
						if(now >= (nextTime-29000L) && now <= (nextTime+29000L) && !BaseTask.isRunning(taskName)) {
							ServiceManager smgr = ServiceManager.getInstance();
							try {
								ClassObject clasz = smgr.getClassObject(className);
								Object obj = clasz.getClasz().newInstance();
								BaseTask btask = (BaseTask) obj;
								btask.setTaskInstanceId(taskinfo.getId());
								btask.setTaskName(taskName);
								btask.setStartTime(now);
								btask.setClassName(className);
								btask.setConnectorName(connectorName);
								executor.execute(btask);
							} catch (Exception e) {
								log.error(e);
							}
							// repeat_interval is in minutes: with nextTime at 10:00:00 and an
							// interval of 5, the next target is 10:05:00 (300000 ms later).
							// prevTime records nextTime, which is either the target or the now it
							// was raised to. The times advance even when creating or submitting
							// the task failed, since the catch above only logs.
							long newntime = nextTime + interval * 60 * 1000L;
							itask.setPrevTime(nextTime);
							itask.setNextTime(newntime);
							updateTasks.add(itask);
						}
					} else if (taskinfo instanceof OnceTaskInfo) {
						// Waits for its start_time; one whose run is recorded (prev_time) does not
						// run again.
						if (now <= taskinfo.getStartTime() || taskinfo.getPrevTime() > 0) continue;
						ServiceManager smgr = ServiceManager.getInstance();
						try {
							ClassObject clasz = smgr.getClassObject(className);
							Object obj = clasz.getClasz().newInstance();
							BaseTask btask = (BaseTask) obj;
							btask.setTaskInstanceId(taskinfo.getId());
							btask.setTaskName(taskName);
							btask.setStartTime(now);
							btask.setClassName(className);
							btask.setConnectorName(connectorName);
							executor.execute(btask);
							// Removed only after execute accepted it; if creating or submitting
							// fails, the entry stays and is tried again on the next pass. Its
							// next_time is written as 0.
							it.remove();
							taskinfo.setPrevTime(now);
							taskinfo.setNextTime(0);
							updateTasks.add(taskinfo);
						} catch (Exception e) {
							log.error(e);
						}
					} else if (taskinfo instanceof CronTaskInfo) {
						CronTaskInfo ctask = (CronTaskInfo) taskinfo;
						long startTime = ctask.getStartTime();
						long nextTime = ctask.getNextTime();
						CronExpression cex = ctask.getCronExpression();
						// An expression that did not parse has no times: the task never fires.
						if (cex == null) continue;

						// The same start gate, overdue pull-up and 29 s window apply as for
						// interval tasks.
						if (now <= startTime) {
							continue;
						} else {
							if (now >= nextTime) {
								nextTime = now;
							}
						}

						//增加容错机制，如果当前时间在执行时间前后29秒内，认为执行时间到
						if(now >= (nextTime-29000L) && now <= (nextTime+29000L) && !BaseTask.isRunning(ctask.getTaskName())) {
							ServiceManager smgr = ServiceManager.getInstance();
							try {
								ClassObject clasz = smgr.getClassObject(className);
								Object obj = clasz.getClasz().newInstance();
								BaseTask btask = (BaseTask) obj;
								long instanceId = taskinfo.getId();
								btask.setTaskInstanceId(instanceId);
								btask.setTaskName(taskName);
								btask.setStartTime(now);
								btask.setClassName(className);
								btask.setConnectorName(connectorName);
								executor.execute(btask);
							} catch (Exception e) {
								log.error(e);
							}
							// Asks for the time after now + 1 s. If that equals the slot being
							// fired, as can happen when firing up to 29 s before it, it asks again
							// from that slot. For example, a 10:00:00 slot fired at 09:59:45 would
							// first yield 10:00:00 again and then the following slot.
							long newntime = cex.getNextValidTimeAfter(new Date(now + 1000)).getTime();
							if (newntime == nextTime) {
								newntime = cex.getNextValidTimeAfter(new Date(nextTime)).getTime();
							}
							ctask.setPrevTime(nextTime);
							ctask.setNextTime(newntime);
							updateTasks.add(ctask);
						}
					}
				}
				// Runs on every pass, even with nothing to write, before pauseLock is released.
				updateTaskInstance();
				}
				try {
					// Sleeps outside the lock; this is when halt and executeOnceTask can take it.
					Thread.sleep(spinInterval);
				} catch (InterruptedException ignore) {
					ignore.printStackTrace();
				}

			} catch (RuntimeException e) {
				log.error("Runtime error occured in main trigger firing loop.", e);
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("unused")
	private static void sendTaskReadyLog(long taskInstanceId, long startTime, long nextTime, String className) {
		AuditLogManager aulogMgr = AuditLogManager.getInstance();
		try {
			if (!aulogMgr.isClosed()) {
				LogEvent event = new LogEvent();
				event.setUserName(className);
				event.setEventType(EventType.JOB);
				event.setOperateDate(new Date());
				Map<String, Object> logInfo = new HashMap<String, Object>(4);
				logInfo.put("INSTANCE_ID", taskInstanceId);
				logInfo.put("START_TIME", startTime);
				logInfo.put("END_TIME", nextTime);
				logInfo.put("SUCCESS", 1);
				event.setLogInfo(logInfo);
				aulogMgr.appendLog(event);
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * The left join returns ws_task rows that have no instance row with instance_id NULL, read as
	 * 0; each of those gets a row inserted on the same connection before the task is added. Rows
	 * whose task_type is not INTERVAL, CRON or ONCE in any letter case are skipped.
	 */
	private void loadTaskInstance() {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Reloading after halt starts from an empty list; tasks stays null if it has never had
		// rows.
		if (tasks != null) { tasks.clear(); }
		Connection conn = null;
		try {
		    conn = connector.getNewConnection();
			if (groupId == null) {
				pstmt = conn.prepareStatement("select a.task_name,a.class_name, a.task_type, a.repeat_count, a.repeat_interval, a.cron_expression, b.instance_id, " +
						"b.next_time, b.prev_time, b.priority, b.start_time from ws_task a left join ws_task_instance b on a.task_name = b.task_name");
			} else {
				pstmt = conn.prepareStatement("select a.task_name,a.class_name, a.task_type, a.repeat_count, a.repeat_interval, a.cron_expression, b.instance_id, " +
						"b.next_time, b.prev_time, b.priority, b.start_time from ws_task a left join ws_task_instance b on a.task_name = b.task_name where a.group_id = ?");
				pstmt.setString(1, groupId);
			}
			pstmt.setFetchSize(30);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				if (tasks == null) {
					tasks = new ArrayList<AbstractTaskInfo>();
				}
				String task_name = rs.getString(1).trim();
				String class_name = rs.getString(2).trim();
				String task_type = rs.getString(3).trim();
				int repeat_count = rs.getInt(4);
				int repeat_interval = rs.getInt(5);
				String cron_expression = rs.getString(6);
				long instance_id = rs.getLong(7);
				// getLong and getInt read SQL NULL as 0, so missing times and ids become 0.
				long next_time = rs.getLong(8);
				long prev_time = rs.getLong(9);
				int priority = rs.getInt(10);
				long start_time = rs.getLong(11);
				if (task_type.equalsIgnoreCase("INTERVAL")) {
					IntervalTaskInfo itask = new IntervalTaskInfo();
					itask.setId(instance_id);
					itask.setTaskName(task_name);
					itask.setClassName(class_name);
					itask.setNextTime(next_time);
					itask.setPrevTime(prev_time);
					itask.setPriority(priority);
					itask.setStartTime(start_time);
					itask.setRepeatCount(repeat_count);
					itask.setRepeatInterval(repeat_interval);
					if (instance_id <= 0) {
						insertTaskInstance(conn, itask);
					}
					tasks.add(itask);
				} else if (task_type.equalsIgnoreCase("CRON")) {
					CronTaskInfo ctask = new CronTaskInfo(cron_expression);
					ctask.setId(instance_id);
					ctask.setTaskName(task_name);
					ctask.setClassName(class_name);
					ctask.setNextTime(next_time);
					ctask.setPrevTime(prev_time);
					ctask.setPriority(priority);
					ctask.setStartTime(start_time);
					if (instance_id <= 0) {
						insertTaskInstance(conn, ctask);
					}
					tasks.add(ctask);
				} else if (task_type.equalsIgnoreCase("ONCE")) {
					OnceTaskInfo ctask = new OnceTaskInfo();
					ctask.setId(instance_id);
					ctask.setTaskName(task_name);
					ctask.setClassName(class_name);
					ctask.setNextTime(next_time);
					ctask.setPrevTime(prev_time);
					ctask.setPriority(priority);
					ctask.setStartTime(start_time);			
					if (instance_id <= 0) {
						insertTaskInstance(conn, ctask);
					}
					tasks.add(ctask);
				}
			}
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
			JdbcUtils.closeConnection(conn);
		}
	}

	/**
	 * execute a once task.
	 * 
	 * @param taskName ,
	 *            task name.
	 * @throws ConnectorException
	 */
	public void executeOnceTask(String taskName) throws ConnectorException {
		if (taskName == null) {
			throw new ConnectorException("任务号不能为空。");
		}
		// Fires the first task whose name matches ignoring case, straight away and without
		// consulting BaseTask.isRunning. Its new times are queued in updateTasks and reach the
		// table at the end of the next polling pass. A name with no match does nothing, and ONCE
		// tasks that have already fired are no longer in the list.
		synchronized (pauseLock) {
		if (halted) {
			throw new ConnectorException("定时任务服务没有启动，您不能执行此任务。");
		}
		ServiceManager smgr = ServiceManager.getInstance();
		for (Iterator<AbstractTaskInfo> it = tasks.iterator(); it.hasNext();) {
			AbstractTaskInfo task = (AbstractTaskInfo) it.next();
			String taskInstanceId = task.getTaskName();
			if (taskName.equalsIgnoreCase(taskInstanceId)) {
				String className = task.getClassName();
				long nextTime = System.currentTimeMillis();
				long newntime = 0;
				try {
					ClassObject clasz = smgr.getClassObject(className);
					Object obj = clasz.getClasz().newInstance();
					BaseTask btask = (BaseTask) obj;
					btask.setTaskInstanceId(task.getId());
					btask.setTaskName(task.getTaskName());
					btask.setStartTime(nextTime);
					btask.setClassName(className);
					btask.setConnectorName(connectorName);
					executor.execute(btask);

					if (task instanceof IntervalTaskInfo) {
						IntervalTaskInfo itask = (IntervalTaskInfo) task;
						// For example, an interval of 5 gives next = now + 300000 ms. A ONCE task
						// keeps next at 0, and the prevTime set below stops the polling loop from
						// firing it again.
						newntime = nextTime + itask.getRepeatInterval() * 60 * 1000L;
					} else if (task instanceof CronTaskInfo) {
						CronTaskInfo ctask = (CronTaskInfo) task;
						CronExpression cex = ctask.getCronExpression();
						newntime = cex.getNextValidTimeAfter(new Date(System.currentTimeMillis() + 1000)).getTime();
						if (newntime == nextTime) {
							newntime = cex.getNextValidTimeAfter(new Date(nextTime)).getTime();
						}
					}
					task.setPrevTime(nextTime);
					task.setNextTime(newntime);
					updateTasks.add(task);
					break;
				} catch (Exception e) {
					throw new ConnectorException(e);
				}
			}
		}
		}
	}

	/**
	 * New id is max(instance_id) + 1, e.g. 7 becomes 8, or 1 for an empty table, where max is NULL
	 * and reads as 0. next_time is now for ONCE, the expression's next time for CRON (0 if it did
	 * not parse or has no future time), and NULL otherwise.
	 */
	private void insertTaskInstance(Connection conn, AbstractTaskInfo task) {
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("select max(instance_id) from ws_task_instance");
			int count = 0;
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			pstmt.close();
			if (count == 0) {
				count = 1;
			} else {
				count += 1;
			}
			task.setId(count);
			pstmt = conn.prepareStatement(
					"insert into ws_task_instance (instance_id, task_name, next_time, prev_time, priority, start_time, description) values (?, ?, ?, ?, ?, ?, ?)");
			pstmt.setLong(1, count);
			pstmt.setString(2, task.getTaskName());
			if ("ONCE".equals(task.getTaskType())) {
				OnceTaskInfo caltask = (OnceTaskInfo) task;
				pstmt.setLong(3, System.currentTimeMillis());
			} else if ("CRON".equals(task.getTaskType())) {
				CronExpression cex = ((CronTaskInfo) task).getCronExpression();
				Date next = cex == null ? null : cex.getNextValidTimeAfter(new Date());
				if (next != null) task.setNextTime(next.getTime());
				pstmt.setLong(3, task.getNextTime());
			} else {
				pstmt.setNull(3, java.sql.Types.BIGINT);
			}
			long pretime = task.getPrevTime();
			if (pretime == 0) {
				pstmt.setNull(4, java.sql.Types.BIGINT);
			} else {
				pstmt.setLong(4, pretime);
			}
			pstmt.setInt(5, task.getPriority());
			// A start_time of 0 or below becomes now and is written back to the task too, so the
			// polling loop's start gate uses the same value as the row.
			long starttime = task.getStartTime();
			if (starttime <= 0) {
				starttime = System.currentTimeMillis();
			}
			task.setStartTime(starttime);
			pstmt.setLong(6, starttime);
			pstmt.setNull(7, java.sql.Types.VARCHAR);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
		}
	}

	private void updateTaskInstance() {
		PreparedStatement pstmt = null;
		// total_time goes up by one for each queued entry, matched by instance_id.
		String sql = "update ws_task_instance set next_time = ? ,prev_time=?,exec_host=?,total_time = total_time+1 where instance_id = ?";
		Connection conn = null;
		try {
			conn = connector.getNewConnection();
            pstmt = conn.prepareStatement(sql);
			for (Iterator<AbstractTaskInfo> it = updateTasks.iterator(); it.hasNext();) {
				AbstractTaskInfo taskInfo = (AbstractTaskInfo) it.next();
				pstmt.setLong(1, taskInfo.getNextTime());
				pstmt.setLong(2, taskInfo.getPrevTime());
				pstmt.setString(3, localhost);
				pstmt.setLong(4, taskInfo.getId());
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} catch (Exception e) {
			log.error(e);
		} finally {
			JdbcUtils.closeStatement(pstmt);
			JdbcUtils.closeConnection(conn);
			updateTasks.clear();
		}
	}

}
