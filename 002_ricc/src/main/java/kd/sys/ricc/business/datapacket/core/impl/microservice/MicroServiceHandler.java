/*
 * Invokes a remote microservice and logs a localized trace of the call. The MicroServiceParam
 * overload logs its argument and delegates to the five-argument execute. That method sends
 * platform cloud numbers, and a null or empty cloud number, to invokeBOSService and every other
 * cloud number to invokeBizService. The trace gathers steps, timings and the result in a
 * StringBuilder and is logged in the finally block whether the call succeeds or fails; failures
 * are rethrown as RiccBizException.
 */
package kd.sys.ricc.business.datapacket.core.impl.microservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 功能描述：实施配置中心-微服务统一处理类<br>
 */
public class MicroServiceHandler {

	protected static Log logger = LogFactory.getLog(MicroServiceHandler.class);

	public Object execute(MicroServiceParam microServiceParam) {
		StringBuilder log = new StringBuilder(
				ResManager.loadKDString("微服务参数：", "MicroServiceHandler_13", "sys-ricc-platform"));
		logger.info(log.append(microServiceParam).toString());
		return execute(microServiceParam.getCloudNumber(), microServiceParam.getAppNumber(),
				microServiceParam.getServiceName(), microServiceParam.getMethodName(), microServiceParam.getParas());
	}

	public Object execute(String cloudNumber, String appNumber, String serviceName, String methodName, Object... paras) {
		long begin = System.currentTimeMillis();
		logger.info(String.format("执行实施配置中心微服务MicroServiceHandler：%s", begin));
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("开始执行微服务", "MicroServiceHandler_0", "sys-ricc-platform"));
		Object result = null;
		try {
			// 平台级云编码按平台服务调用
			List<String> list = new ArrayList<>(4);
			list.add("WFS");
			list.add("DEV");
			list.add("EIP");
			list.add("SYS");
			String inCloudNumber = cloudNumber;
			if (list.contains(cloudNumber)) {
				inCloudNumber = null;
			}
			long beginMicroService = System.currentTimeMillis();
			// 调用微服务接口
			logger.info(String.format("调用微服务接口：%s", beginMicroService));
			if (StringUtils.isNotEmpty(inCloudNumber)) {
				sb.append(ResManager.loadKDString("执行【", "MicroServiceHandler_1", "sys-ricc-platform"));
				sb.append(cloudNumber);
				sb.append(ResManager.loadKDString("】云下【", "MicroServiceHandler_2", "sys-ricc-platform"));
				sb.append(appNumber);
				sb.append(ResManager.loadKDString("】应用的微服务接口，", "MicroServiceHandler_3", "sys-ricc-platform"));
				// The business route receives the cloud number lower-cased, e.g. "FI" becomes
				// "fi", while the trace keeps the original case.
				result = DispatchServiceHelper.invokeBizService(cloudNumber.toLowerCase(), appNumber, serviceName,
						methodName, paras);
			} else {
				sb.append(ResManager.loadKDString("执行平台【", "MicroServiceHandler_4", "sys-ricc-platform"));
				sb.append(appNumber);
				sb.append(ResManager.loadKDString("】应用的微服务接口，", "MicroServiceHandler_3", "sys-ricc-platform"));
				// This route ignores the cloud number; only the app, service and method identify
				// the target.
				result = DispatchServiceHelper.invokeBOSService(appNumber, serviceName, methodName, paras);
			}
			long endMicroService = System.currentTimeMillis();
			logger.info(String.format("微服务接口调用完成：%s", endMicroService));
			sb.append(ResManager.loadKDString("执行微服务接口耗时", "MicroServiceHandler_5", "sys-ricc-platform"))
					.append(endMicroService - beginMicroService);
			sb.append(ResManager.loadKDString("微服务执行完毕。", "MicroServiceHandler_6", "sys-ricc-platform"));
			if (result != null) {
				sb.append(ResManager.loadKDString("微服务接口返回结果为：", "MicroServiceHandler_7", "sys-ricc-platform"));
				sb.append(result);
			} else {
				sb.append(ResManager.loadKDString("微服务接口无返回值。", "MicroServiceHandler_8", "sys-ricc-platform"));
			}
		} catch (Exception e) {
			sb.append(ResManager.loadKDString("微服务【", "MicroServiceHandler_9", "sys-ricc-platform"));
			sb.append(cloudNumber);
			sb.append('-');
			sb.append(appNumber);
			sb.append('-');
			sb.append(methodName);
			sb.append(ResManager.loadKDString("】执行失败，原因：", "MicroServiceHandler_10", "sys-ricc-platform"));
			sb.append(e.getMessage());
			sb.append('。');
			throw new RiccBizException(
					String.format(ResManager.loadKDString("执行微服务失败：%s", "MicroServiceHandler_11", "sys-ricc-platform"), e.getMessage()), e);
		} finally {
			// Runs on both paths, so the full trace, failure text included, is logged before an
			// exception leaves the method.
			long end = System.currentTimeMillis();
			logger.info(String.format("实施配置中心微服务MicroServiceHandler执行完毕：%s", end));
			sb.append(ResManager.loadKDString("MicroServiceHandler耗时：", "MicroServiceHandler_12", "sys-ricc-platform"))
					.append(end - begin).append("sys-ricc-platform");
			logger.info(sb.toString());
		}
		// Null when the service returns nothing, which the trace records as having no return
		// value.
		return result;
	}
}
