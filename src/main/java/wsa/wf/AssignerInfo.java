/*
 * Holds an assigner, an agent and a receive type, all package-visible.
 */
package wsa.wf;

/**
 * 任务分派对象信息
 */
class AssignerInfo {
    String assigner;
    String agent;
    int recvType;
}
