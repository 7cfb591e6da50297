package kd.sys.ricc.api;

import java.util.Map;

/**
 * 微服务方式子包的服务端示例：被调用方按此接口提供导出、导入微服务
 */
public interface IDataPacketDemoService {

    /**
     * 导出数据包
     *
     * @param reqMap 请求参数
     * @return 导出结果
     */
    Map<String, Object> exportPacket(Map<String, Object> reqMap);

    /**
     * 导入数据包
     *
     * @param reqMap 请求参数
     * @return 导入结果
     */
    Map<String, Object> importPacket(Map<String, Object> reqMap);
}
