/*
 * Collects the integer and string codes of the workflow: node kinds, handler types, receive modes,
 * record and node-task states, source states, handle results, submit and view modes, special path
 * ids and names, status strings and variable ids. Numbers repeat between groups. For example, 1 is
 * START_NODE, ALL_HANDLER_TYPE, AUTO_RECV, UNDERWAY_RECORD_STATE and ONE_PEOPLE_SUBMIT, so an int
 * has meaning only together with the group it was read for. Node kinds jump from 2 to 9.
 */
package wsa.wf;

/**
 * WorkFlowConstants类<br>
 * 常量类。
 * 
 */
public final class WorkFlowConstants {
    /**
     * 开始节点
     */
    public static final int START_NODE = 1;
    /**
     * 处理节点
     */
    public static final int HANDLE_NODE = 2;
    /**
     * 结束节点
     */
    public static final int END_NODE = 9;

    /**
     * 无处理对象类型
     */
    public static final int NONE_HANDLER_TYPE = 0;
    /**
     * 所有处理类型
     */
    public static final int ALL_HANDLER_TYPE = 1;
    /**
     * 自定义用户处理对象类型
     */
    public static final int CUSTOM_USER_HANDLER_TYPE = 2;
    /**
     * 全用户处理对象类型
     */
    public static final int ALL_USER_TYPE = 3;
    /**
     * 根据流程处理对象类型
     */
    public static final int WFNODEBY_HANDLER_TYPE = 4;

    /**
     * 人工接收任务
     */
    public static final int HAND_RECV = 0;
    /**
     * 自动接收任务
     */
    public static final int AUTO_RECV = 1;
    /**
     * 自动转交下一个处理人
     */
    public static final int AUTO_TO_AGENT = 2;

    /**
     * 工作流记录状态[草稿]
     */
    public static final int DRAFT_RECORD_STATE = 0;
    /**
     * 工作流记录状态[进行中]
     */
    public static final int UNDERWAY_RECORD_STATE = 1;
    /**
     * 工作流记录状态[完成]
     */
    public static final int END_RECORD_STATE = 2;
    /**
     * 工作流记录状态[撤销]
     */
    public static final int REPEAL_RECORD_STATE = 3;
    /**
     * 工作流记录状态[归档]
     */
    public static final int ARCHIVE_RECORD_STATE = 4;
    /**
     * 工作流记录状态[终止]<BR>
     * 对于非法结束的工作流，采用使用非开始节点重新创建一个新流程 老流程设置为终止
     */
    public static final int TERMINAL_RECORD_STATE = 5;

    /**
     * 工作流节点任务状态[已分派待接收]
     */
    public static final int QUEUED_NODE_STATE = 0;
    /**
     * 工作流节点任务状态[已接收进行中]
     */
    public static final int UNDERWAY_NODE_STATE = 1;
    /**
     * 工作流节点任务状态[处理完成]
     */
    public static final int FINISH_NODE_STATE = 2;

    /**
     * 工作流节点流转方式[START]
     */
    public static final int START_SOURCENODE_STATE = 0;
    /**
     * 工作流节点流转方式[NORMAL]
     */
    public static final int NORMAL_SOURCENODE_STATE = 1;
    /**
     * 工作流节点流转方式[ADDSIGN]
     */
    public static final int ADDSIGN_SOURCENODE_STATE = 2;
    /**
     * 工作流节点流转方式[BACKSOURCE]
     */
    public static final int BACKSOURCE_SOURCENODE_STATE = 3;
    /**
     * 工作流节点流转方式[JUMP]
     */
    public static final int JUMP_SOURCENODE_STATE = 4;
    /**
     * 工作流节点流转方式[TOAGENT]
     */
    public static final int TOAGENT_SOURCENODE_STATE = 5;
    /**
     * 工作流节点流转方式[REPEAL]
     */
    public static final int REPEAL_SOURCENODE_STATE = 6;
    /**
     * One action can carry different numbers in the two flow groups. Back-to-source is 3 as a
     * source state but 2 as a handle result; repeal is 6 against 3; hand-over to agent is 5
     * against 4. Only NORMAL at 1 and this back-to-super code at 7 agree with
     * BACKSUPER_HANDLE_RESULT and NORMAL_HANDLE_RESULT.
     */
    public static final int BACKSSUPER_SOURCENODE_STATE = 7;

    /**
     * 工作流节点处理方式[未处理]
     */
    public static final int NO_HANDLE_RESULT = 0;
    /**
     * 工作流节点处理方式[NORMAL]
     */
    public static final int NORMAL_HANDLE_RESULT = 1;
    /**
     * 工作流节点处理方式[后退]
     */
    public static final int BACKSOURCE_HANDLE_RESULT = 2;
    /**
     * 工作流节点处理方式[REPEAL]
     */
    public static final int REPEAL_HANDLE_RESULT = 3;
    /**
     * 工作流节点处理方式[转交]
     */
    public static final int TOAGENT_HANDLE_RESULT = 4;
    /**
     * 工作流节点处理方式[NORECV_TERMINAL]
     */
    public static final int NORECV_TERMINAL_HANDLE_RESULT = 5;
    /**
     * 工作流节点处理方式[UNDERWAY_TERMINAL]
     */
    public static final int UNDERWAY_TERMINAL_HANDLE_RESULT = 6;

    /**
     * Handle results run from 0 to 7 with no gap; 0, not handled, is also the value an unset int
     * field holds.
     */
    public static final int BACKSUPER_HANDLE_RESULT = 7;

    /**
     * 单人处理任务<BR>
     * 某一个可选人员能够处理任务，则任意一个可选人员能够看见，并且接受任务<BR>
     * 接受任务后，该节点进入单人处理状态，其它人无法处理<BR>
     */
    public static final int ONE_PEOPLE_SUBMIT = 1;
    /**
     * 全员处理任务<BR>
     * 所有可选人员能够处理任务，则任意一个可选人员能够看见，并且接受任务<BR>
     * 人工接收任务后，该节点无法处理<BR>
     * 可以任意接受任务任务进行处理，但即使有一个人没有完成处理，那么其它人也无法进行接受工作任务<BR>
     * 必须等待所有可选人员都处理完毕后，工作流才能往下走<BR>
     */
    public static final int ALL_PEOPLE_SUBMIT = 2;
    /**
     * 向最后一个处理人展示
     */
    public static final int LAST_PEOPLE_VIEW_SUBMIT = 1;
    /**
     * 向占用人最多的前一半处理人展示
     */
    public static final int MAX_PEOPLE_RATIO_VIEW_SUBMIT = 2;

    /**
     * 退回来源路径ID
     */
    public static final String PATH_BACKSOURCE_NO = "backsource";
    /**
     * 退回来源路径名称
     */
    public static final String PATH_BACKSOURCE_NAME = "退回来源";
    /**
     * 退回上一环节路径ID
     */
    public static final String PATH_BACKSUPER_NO = "backsuper";
    /**
     * 退回上一环节路径名称
     */
    public static final String PATH_BACKSUPER_NAME = "退回上一环节";
    /**
     * 撤销重办路径ID
     */
    public static final String PATH_REPEAL_NO = "repeal";
    /**
     * 撤销重办路径名称
     */
    public static final String PATH_REPEAL_NAME = "撤销重办";

    /**
     * String equality is case-sensitive, so open in lower case does not match WF_STATUS_OPEN. Each
     * value is its identifier minus the WF_STATUS_ prefix.
     */
    public static final String WF_STATUS_OPEN = "OPEN";
    public static final String WF_STATUS_AUDIT = "AUDIT";
    public static final String WF_STATUS_CLOSE = "CLOSE";
    /**
     * RETURN has no counterpart among the record states above, which are DRAFT, UNDERWAY, END,
     * REPEAL, ARCHIVE and TERMINAL.
     */
    public static final String WF_STATUS_RETURN = "RETURN";

    /**
     * 处理人ID
     */
    public static final int VAR_PERFORMER_ID = 1;
    /**
     * 处理人姓名
     */
    public static final int VAR_PERFORMER_NAME = 2;
    /**
     * 处理时间
     */
    public static final int VAR_PERFORM_TIME = 3;
    /**
     * 处理备注
     */
    public static final int VAR_PERFORM_REMARK = 4;
    /**
     * 下一步处理人ID
     */
    public static final int VAR_NEXTNODE_PERFORMER_ID = 5;
    /**
     * 当前处理人
     */
    public static final int VAR_CURNODE_PERFORMER_ID = 6;

}
