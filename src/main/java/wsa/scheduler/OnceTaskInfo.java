package wsa.scheduler;

/**
 * 一次性任务.
 * 
 */
public class OnceTaskInfo extends AbstractTaskInfo {

    /**
     * 获得任务类型.
     * 
     * @return String, 任务类型: ONCE - 一次性、CRON - Cron 表达式、INTERVAL - 无限次循环.
     * @see wsa.scheduler.AbstractTaskInfo#getTaskType()
     */
    @Override
    public String getTaskType() {
        // insertTaskInstance compares against this exact string to write the insert time as
        // next_time.
        return "ONCE";
    }

}
