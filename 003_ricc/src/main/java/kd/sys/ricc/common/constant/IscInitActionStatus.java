/*
 * Integer codes 1 to 4 for an initialization job, running from not yet created through executing
 * to success or failure.
 */
package kd.sys.ricc.common.constant;

public interface IscInitActionStatus {

    /**
     * 尚未创建作业
     */
    int NOT_STARTED = 1;
    
    /**
     * 作业执行中
     */
    int EXECUTING = 2;
    
    /**
     * 作业执行完成并且成功
     */
    int SUCCESS = 3;
    
    /**
     * 作业执行完成并且失败
     */
    int FAIL = 4;
    
}
