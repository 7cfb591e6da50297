/*
 * Holds the cloud, app, service and method names of one microservice call and the single map
 * passed to that method; toString prints all five for logging.
 */
package kd.sys.ricc.business.datapacket.core.impl.microservice;

import java.util.Map;

/**
 * 功能描述：微服务调用参数（云、应用、服务名、方法名及方法参数）
 */
public class MicroServiceParam {

    /**
     * The cloud, app and service numbers together pick the target service, and each is null until
     * set.
     */
    private String cloudNumber;

    private String appNumber;

    private String serviceName;

    private String methodName;

    /**
     * 传给微服务方法的参数，作为方法的唯一入参
     */
    private Map<String, Object> paras;

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Map<String, Object> getParas() {
        return paras;
    }

    /**
     * The map is kept as given, so entries put into it later still reach the service.
     */
    public void setParas(Map<String, Object> paras) {
        this.paras = paras;
    }

    @Override
    public String toString() {
        // The parameter map is printed through its own toString, so every key and value appears in
        // the text.
        return "MicroServiceParam{cloudNumber=" + cloudNumber + ", appNumber=" + appNumber + ", serviceName="
                + serviceName + ", methodName=" + methodName + ", paras=" + paras + '}';
    }
}
