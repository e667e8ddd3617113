/*
 * Lists the audit event kinds; toString returns the label given to each constant, which equals the
 * constant's name.
 */
package wsa.log;

/**
 * 事件类型
 */
public enum EventType{
    INSERT     ("INSERT")
    ,UPDATE    ("UPDATE")
    ,DELETE    ("DELETE")
    ,VISIT     ("VISIT")
    ,LOGIN     ("LOGIN")
    ,AUTHORITY ("AUTHORITY")
    ,INTERFACE ("INTERFACE")
    ,ERROR ("ERROR")
    ,PUBSUB ("PUBSUB")
    ,JOB ("JOB")
    ;
    
    private final String type;
    
    EventType(String type){
        this.type = type;
    }
    
    @Override
    public String toString(){
        return type;
    }
    
}
