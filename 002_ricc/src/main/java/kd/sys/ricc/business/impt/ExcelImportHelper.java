/*
 * Uploads Excel workbooks to the attachment file service and then runs the form's own import page
 * for each one without showing it. The workbooks come from a single stream, an existing
 * file-service URL or the entries of a GBK-named zip, and their creator/modifier columns are
 * optionally rewritten first. The parse methods return maps keyed by FILE_NAME and URL.
 * batchExecuteExcelImport turns those maps into one FormShowParameter and calls executeExcelImport
 * for each file. That call creates a bos_importlog record, opens the page, starts the import
 * service, polls until the log's importstatus is "1" and reads totals from the log's data JSON.
 */
package kd.sys.ricc.business.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Excel导入业务类
 *
 */
public class ExcelImportHelper {

	private static final Log logger = LogFactory.getLog(ExcelImportHelper.class);

	/**
	 * Keys of every file-info map built by the parse methods and read back by
	 * batchExecuteExcelImport.
	 */
	private static final String FILE_NAME = "fileName";
	private static final String URL = "url";


	/** 默认5分钟超时 */
	private static final long DEFAULT_TIMEOUT_5MIN = 5L * 60 * 1000;

	/** excel数据起始行索引 */
	private static final int EXCEL_DATA_START_ROW_INDEX = 4;


	/**
	 * 导入xlsx文件至文件服务
	 *
	 * @param in
	 * @param formId
	 * @param fileName
	 * @return 每个文件的名称和远程地址
	 */
	public static Map<String, String> parseXlsxFile(InputStream in, String formId, String fileName) {
		// Holds exactly the two entries FILE_NAME and URL.
		Map<String, String> fileInfo = new HashMap<>(2);

		try {
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			// 获得应用ID
			String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId",
					new Object[] { formId });

			// The returned file-service path is what later import steps pass as the page's "Url"
			// parameter.
			String path = FileUtils.upload2FileService(fileName, formId, appId, fileService, in);
			fileInfo.put(ExcelImportHelper.FILE_NAME, fileName);
			fileInfo.put(ExcelImportHelper.URL, path);

		} finally {
			// The caller's stream is closed even when the upload throws; that exception still
			// propagates after the close, while a failed close is only logged.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.warn("ExcelImportHelper.parseXlsxFile[" + fileName + "]关流失败", e);
				}
			}
		}

		return fileInfo;
	}

	/**
	 * 导入xlsx文件至文件服务
	 *
	 * @param url
	 *            url ->插件模板保存的URL地址
	 * @param formId
	 *            formId ->平台表单ID
	 * @param fileName
	 *            fileName ->文件名称
	 * @return 每个文件的名称和远程地址
	 */
	public static List<Map<String, String>> parseXlsxFile(String url, String formId, String fileName) {
		List<Map<String, String>> fileInfos = new ArrayList<>();
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		// 需要覆盖的字段名称列表
		ArrayList<String> coverProps = getNeedCoverProps(formId);
		String path;
		// With nothing to overwrite, the existing URL is reused as is, with no download or
		// re-upload, so the returned entry points at the caller's file.
		if (coverProps.isEmpty()) {
			path = url;
		} else {
			// Otherwise the file is downloaded, rewritten into an in-memory buffer and uploaded as
			// a new file, whose path replaces the URL.
			try (InputStream inputStream = fileService.getInputStream(url)) {
				try (ByteArrayOutputStream buffer = new ByteArrayOutputStream();) {
					// 根据模板中实际列名，指定单据头制单人/创建日期/修改人/修改时间列数
					coverBillCreatorInfo(formId, coverProps, inputStream, buffer);
					String appId = FormMetadataCache.getFormAppId(formId);
					path = FileUtils.upload2FileService(fileName, formId, appId, fileService,
							new ByteArrayInputStream(buffer.toByteArray()));
				}
			} catch (Exception e) {
				logger.error(e);
				throw new RiccBizException(
						String.format(CommonConstant.getImportFileErrorTip(), fileName) + CommonUtil.getExceptionDetailInfo(e), e);
			}
		}

		Map<String, String> fileInfo = new HashMap<>(2);
		fileInfo.put(ExcelImportHelper.FILE_NAME, fileName);
		fileInfo.put(ExcelImportHelper.URL, path);
		fileInfos.add(fileInfo);

		// This overload always returns a list with exactly one entry.
		return fileInfos;
	}

	/**
	 * 解析并导入ZIP压缩的excel
	 *
	 * @param in
	 * @param formId
	 * @return 每个文件的名称和远程地址
	 */
	public static List<Map<String, String>> parseXlsxZipFile(InputStream in, String formId) {
		List<Map<String, String>> fileInfos = new ArrayList<>();
		// 需要覆盖的字段名称列表
		ArrayList<String> coverProps = getNeedCoverProps(formId);

		// GBK is the charset used to decode entry names that are not flagged as UTF-8, so archives
		// built with GBK names keep readable file names.
		try (ZipInputStream zipInputStream = new ZipInputStream(in, Charset.forName("GBK"));) {
			ZipEntry nextEntry;
			// 获得应用ID
			String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId",
					new Object[] { formId });
			// 获取fileService
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			// Declared outside the loop so the finally block can close the last entry's buffer.
			ByteArrayOutputStream buffer = null;
			try {
				// Each getNextEntry positions the same stream at the next entry, so the reads
				// below see only that entry's bytes.
				while ((nextEntry = zipInputStream.getNextEntry()) != null) {
					String fileName = nextEntry.getName();

					// Any entry not ending in ".xlsx" aborts the whole archive, and that includes
					// directory entries, whose names end with "/".
					if (!fileName.endsWith(".xlsx")) {
						String msgTpl = ResManager.loadKDString("文件“%s”无法识别为excel文件，请重新打包进行传输同步或联系管理员进行处理",
								"ExcelImportHelper_14", "sys-ricc-platform", new Object[0]);
						throw new RiccBizException(String.format(msgTpl, fileName));
					}
					// A fresh buffer per entry keeps one file's bytes from being appended to the
					// previous file's.
					buffer = new ByteArrayOutputStream();

					if (!coverProps.isEmpty()) {
						// 根据模板中实际列名，指定单据头制单人/创建日期/修改人/修改时间列数
						coverBillCreatorInfo(formId, coverProps, zipInputStream, buffer);
					} else {
						FileUtils.inputStreamToOutputStream(zipInputStream, buffer);
					}
					String path = FileUtils.upload2FileService(fileName, formId, appId, fileService,
							new ByteArrayInputStream(buffer.toByteArray()));
					Map<String, String> fileInfo = new HashMap<>(2);
					fileInfo.put(ExcelImportHelper.FILE_NAME, fileName);
					fileInfo.put(ExcelImportHelper.URL, path);
					fileInfos.add(fileInfo);
				}
			} catch (Exception exception) {
				logger.error("parseXlsxZipFile 发生异常", exception);
				throw new RiccBizException(
						ResManager.loadKDString("压缩文件内容处理出现异常: ", "ExcelImportHelper_0", "sys-ricc-platform", new Object[0]),
						exception);
			} finally {
				// The entry, the last buffer and the caller's stream are closed on every exit; an
				// IOException from these closes lands in the outer catch.
				zipInputStream.closeEntry();
				if (null != buffer) {
					buffer.close();
				}
				in.close();
			}
		} catch (IOException e) {
			logger.error("parseXlsxZipFile2 发生异常", e);
			throw new RiccBizException(ResManager.loadKDString("压缩文件处理出现异常: ", "ExcelImportHelper_1", "sys-ricc-platform", new Object[0]),
					e);
		}
		return fileInfos;
	}

	/**
	 * 执行excel文件导入
	 *
	 * @param fileUrl       上传的excel文件保存的相对路径
	 * @param fileName      上传的excel文件名称
	 * @param showParameter 插件的页面参数
	 * @return 引入结果
	 */
	public static ExcelImportResult executeExcelImport(String fileUrl, String fileName,
			FormShowParameter showParameter) {
		// Each failure path below calls setError on this result and returns it instead of
		// throwing.
		ExcelImportResult result = new ExcelImportResult(fileName);

		// These custom parameters must already be on showParameter; ImportParamAdapter builds it
		// in the batch path.
		String formId = (String) showParameter.getCustomParam("BillFormId");
		String serviceAppId = (String) showParameter.getCustomParam("ServiceAppId");
		String entityDisplayName = (String) showParameter.getCustomParam("ListName");

		// 创建自已的导入日志实体对象。
		Object logId = createImportlog(entityDisplayName);
		// Url and logId must be set before openFormView, because the page's configuration is
		// created from this parameter there.
		showParameter.setCustomParam("Url", CommonUtil.checkUrl(fileUrl));
		showParameter.setCustomParam("logId", logId);

		// 1、模拟用户打开导入界面。使导入功能针对插件中传入的数据生效。
		String pageId = openFormView(formId, showParameter);
		// A null view is taken as missing page permission for the current user.
		IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
		if (view == null) {
			return result.setError(ResManager.loadKDString("引入失败，可能是用户没有对应页面的权限，请尝试更换登录用户",
					"ExcelImportHelper_2", "sys-ricc-platform", new Object[0]));
		}

		// 2、执行导入动作
		try {
			// The import is located by page id and log id, and its progress is then tracked by
			// polling rather than by this call's return value.
			DispatchServiceHelper.invokeBOSServiceByAppId(serviceAppId, "importService", "startImport",
					new Object[] { pageId, logId.toString() });
		} catch (Exception e) {
			logger.error("调用引入微服务发生异常", e);
			return result.setError(ResManager.loadKDString("引入出现未知异常。", "ExcelImportHelper_3", "sys-ricc-platform", new Object[0]))
					.append(CommonUtil.getExceptionDetailInfo(e));
		}

		// 3、等待导入完成，并解析结果
		wait2ImportEnd(logId, formId, pageId, result);
		if (!result.isSuccess()) {
			return result;
		}
		parseExcelImportResult(logId, result);

		return result;
	}

	private static void wait2ImportEnd(Object logId, String formId, String pageId, ExcelImportResult result) {
		logger.info(logId + " start waiting " + System.currentTimeMillis());
		// Poll interval in milliseconds; it starts at 500 and is recomputed after every poll with
		// 5000 passed as the bound.
		int sleepSecond = 500;

		// Holds the time of the last progress increase, not a deadline. For example, if progress
		// stays at 40 for more than 300000 ms after it last rose, the stall exception is thrown.
		long timeout = System.currentTimeMillis();
		int lastProgress = 0;
		// Because the check uses post-increment, the first four interrupts are swallowed and the
		// fifth (count 4 > 3) aborts the wait.
		byte interruptedCount = 0;
		try {
			while (!isComplete(logId)) {

				Integer currentProgress = getLatestProgress(pageId);
				// getLatestProgress never returns null, since it defaults to 0, so unboxing here
				// cannot fail.
				if (currentProgress > lastProgress) {
					// 刷新最后的非0条件：有进度信息 + 比上次的最高进度信息大
					lastProgress = currentProgress;
					// 每次比上次大了，就更新时间戳
					timeout = System.currentTimeMillis();

				} else if (System.currentTimeMillis() - timeout > DEFAULT_TIMEOUT_5MIN) {
					throw new RiccBizException(
							ResManager.loadKDString("\n数据引入的进度已经长时间未发生变化，请联系管理员确认引入任务是否已经异常终止，"
													+ "或稍后去单据的列表界面查看引入结果 ",
									"ExcelImportHelper_4", "sys-ricc-platform", new Object[0]));
				}

				try {
					Thread.sleep(sleepSecond);
				} catch (InterruptedException e) {
					if (interruptedCount++ > 3) {
						logger.info(logId + " InterruptedException ", e);
						throw new RiccBizException(
								ResManager.loadKDString("\n 任务执行已被多次中断。", "ExcelImportHelper_5", "sys-ricc-platform", new Object[0]),
								e);
					}
				}

				sleepSecond = ScheduleUtil.getDynamicSleepSecond(sleepSecond, 5000);

			}
		} catch (RiccBizException e) {
			logger.error("等待引入任务结束时发生异常", e);
			result.setError(ResManager.loadKDString("等待引入任务结束时发生异常，", "ExcelImportHelper_6", "sys-ricc-platform", new Object[0])).append(e.getMessage())
					.append(ResManager.loadKDString("引入日志id：", "ExcelImportHelper_7", "sys-ricc-platform", new Object[0])).append(logId.toString());
		} finally {
			// The hidden import page is closed after the wait on every exit path.
			closeFormView(formId, pageId);
		}
		logger.info(logId + " end waiting " + System.currentTimeMillis());
	}

	/**
	 * Reads the "progress" value from the page cache's import-logger JSON. It returns 0 when the
	 * cache, the entry or the value is missing or blank, or when the value will not parse; a value
	 * of " 75 " yields 75 after trim.
	 */
	private static Integer getLatestProgress(String pageId) {
		Integer lastProgress = 0;
		IPageCache cache = SessionManager.getCurrent().getPageCache(pageId);
		if (cache != null) {
			String importLog = cache.get("Cached_Import_Logger");
			if (StringUtils.isNotBlank(importLog)) {
				JSONObject map = JSON.parseObject(importLog);
				Object obj = map.get("progress");
				if (obj != null && !"".equals(obj)) {
					try {
						lastProgress = Integer.parseInt(String.valueOf(obj).trim());
					} catch (NumberFormatException e) {
						logger.info("ExcelImpl.import.getProgress出现转换问题，无法将获取的progress转换成int：" + obj);
					}
				}
			}

		}
		return lastProgress;
	}

	/**
	 * 解析导入结果,根据导入日志id解析引入结果
	 *
	 * @param importLogId
	 * @param result
	 */
	private static void parseExcelImportResult(Object importLogId, ExcelImportResult result) {

		// The log is re-read by id after completion; its data column carries per-entity import
		// results.
		DynamicObject log = QueryServiceHelper.queryOne("bos_importlog", "id, importstatus, data, total, failed",
				new QFilter("id", "=", importLogId).toArray());

		if (log != null) {

			String data = log.getString("data");

			if (!StringUtils.isEmpty(data)) {
				// Each value under "info" is a serialized ImportLogger.
				JSONObject info = JSON.parseObject(data).getJSONObject("info");
				boolean success = true;
				// The local success flag carries across iterations, so once false it stays false.
				// setTotal and setFailed replace the previous values, so the result keeps the last
				// entry's counts while every entry's report is appended.
				for (Object value : info.values()) {
					ImportLogger importLogger = (ImportLogger) SerializationUtils.fromJsonString(value.toString(),
							ImportLogger.class);

					// An entry with any failure, or with a total of 0, counts as unsuccessful;
					// total 10 with failed 0 passes, and total 0 does not.
					if (importLogger.getFailed() > 0) {
						success = false;
					} else if (importLogger.getTotal() <= 0) {
						success = false;
					}

					result.setTotal(importLogger.getTotal());
					result.setFailed(importLogger.getFailed());
					result.setSuccess(success);
					result.append(importLogger.toString());
				}
			} else {
				result.setError(
						ResManager.loadKDString("\n引入日志中数据为空，无法解析，请到单据列表界面查看引入结果进行确认，引入日志id：", "ExcelImportHelper_8",
								"sys-ricc-platform", new Object[0])).append(importLogId.toString());
			}
		} else {
			result.setError(
					ResManager.loadKDString("\n引入日志未成功查询到，请到单据列表界面查看引入结果进行确认，引入日志id：", "ExcelImportHelper_9", "sys-ricc-platform", new Object[0]))
					.append(importLogId.toString());
		}

	}

	/**
	 * 批量引入fileInfos
	 *
	 * @param fileInfos 调 {@see ExcelImportHelper#parseXlsxFile} 生成
	 * @param formId
	 * @return
	 */
	public static ExcelImportResult batchExecuteExcelImport(List<Map<String, String>> fileInfos, String formId,
			String pageEnterParam, String pageType, Map<String, String> excelParams) {
		// Collects the totals and per-batch reports of every file in a multi-file import.
		ExcelImportResult sumResult = new ExcelImportResult(
				ResManager.loadKDString("批量引入结果", "ExcelImportHelper_10", "sys-ricc-platform", new Object[0]));

		if (fileInfos == null || fileInfos.isEmpty()) {
			return sumResult.setError(ResManager.loadKDString("引入的内容为空", "ExcelImportHelper_11", "sys-ricc-platform", new Object[0]));
		}

		// 创建导入界面入参
		FormShowParameter showParameter = ImportParamAdapter.createFormShowParameter4Import(formId, pageType,
				excelParams);
		// 根据来源特殊处理
		ImportParamAdapter.specialFormParameters(pageEnterParam, showParameter);

		// A single file returns its own result directly, without the batch header text.
		if (fileInfos.size() == 1) {
			return executeExcelImport(fileInfos.get(0).get(ExcelImportHelper.URL),
					fileInfos.get(0).get(ExcelImportHelper.FILE_NAME), showParameter);
		} else {
			boolean hasFailed = false;

			// The counter starts at 1 so the batch numbers in the report are 1-based. The same
			// showParameter is reused for every file, and each call overwrites its Url and logId.
			for (int i = 1; i <= fileInfos.size(); i++) {
				Map<String, String> fileInfo = fileInfos.get(i - 1);
				long start = System.currentTimeMillis();
				ExcelImportResult subResult = executeExcelImport(fileInfo.get(ExcelImportHelper.URL),
						fileInfo.get(ExcelImportHelper.FILE_NAME), showParameter);
				sumResult.append(String.format(
						ResManager.loadKDString("\n第%1$d批    引入耗时%2$s \n%3$s", "ExcelImportHelper_12", "sys-ricc-platform", new Object[0]), 
						i,
						TimeCostUtil.getUsedTime(start, System.currentTimeMillis()),
						subResult.getReport()));

				// Any failed file marks the aggregate as failed; the totals below are summed
				// across files.
				if (!subResult.isSuccess()) {
					sumResult.setSuccess(false);
				}
				sumResult.setTotal(sumResult.getTotal() + subResult.getTotal());
				sumResult.setFailed(sumResult.getFailed() + subResult.getFailed());
			}

			return sumResult;
		}
	}

	/**
	 * 新建 导入日志
	 * 
	 * @param name 表单名称
	 * @return 导入日志id
	 */
	public static Object createImportlog(String name) {
		// 获取对象类型
		DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
		// 新建一个动态对象
		DynamicObject dyn = (DynamicObject) objType.createInstance();
		// 给需要的字段赋值
		dyn.set("name", name);
		// importstatus starts at "0", and isComplete waits for it to become "1".
		dyn.set("billstatus", "C");
		dyn.set("importstatus", "0");
		dyn.set("createtime", TimeServiceHelper.now());
		// 生成单据编号
		ICodeRuleService coderule = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
		// The bill number is generated from the unsaved object before the save so it is stored
		// with the record.
		String billno = coderule.getNumber("bos_importlog", dyn, null);
		dyn.set("billno", billno);
		// 保存动态对象
		dyn = (DynamicObject) SaveServiceHelper.save((IDataEntityType) objType, new Object[] { dyn })[0];
		// The saved record's primary key becomes the logId passed to the import page and to
		// polling.
		return dyn.getPkValue();
	}

	/**
	 * True once the import log with this id reaches importstatus "1".
	 */
	private static boolean isComplete(Object logId) {
		return QueryServiceHelper.exists("bos_importlog",
				new QFilter("id", "=", logId).and("importstatus", "=", "1").toArray());
	}

	/**
	 * 调起Excel导入界面
	 *
	 * @param formId
	 * @param parameter
	 * @return
	 */
	private static String openFormView(String formId, FormShowParameter parameter) {
		// The page configuration must be registered before the action batch that references the
		// parameter's page id.
		FormConfigFactory.createConfig(parameter);
		// 触发打开页面，但不弹出。
		DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction", new Object[] {
				parameter.getPageId(),
				"[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]" });
		// This page id is later used to look up the view, its page cache and the close action.
		return parameter.getPageId();
	}

	/**
	 * 关闭导入界面
	 *
	 * @param pageId
	 */
	private static void closeFormView(String formId, String pageId) {
		// 附加关闭页面的动作。
		DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction", new Object[] {
				pageId,
				"[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"tblclose\",\"close\"],\"postData\":[{},[]]}]" });
	}

	/**
	 * 根据业务单据上的配置，覆盖业务单据头中的“制单人/创建时间/修改人/修改时间”字段
	 * （在配置里，且模板excel中有填写制单人等字段）
	 *
	 * @param entityNumber 配置中的业务单据编码
	 * @param coverProps   需要覆盖的字段
	 * @param in           文件流
	 * @param out          文件存储流
	 */
	private static void coverBillCreatorInfo(String entityNumber, ArrayList<String> coverProps, InputStream in,
			OutputStream out) {
		FileServiceFactory.getAttachmentFileService();
		FormMetadataCache.getFormAppId(entityNumber);
		// SXSSFWorkbook keeps a window of 3000 rows in memory and flushes older rows to temporary
		// files; dispose removes those files after the write.
		try (SXSSFWorkbook wb = new SXSSFWorkbook(3000)) {
			// 调用读取excel指定的行列
			if (!coverProps.isEmpty()) {
				ExcelReader excelReader = new ExcelReader();
				// The sheet handler reads the source workbook and fills wb with the rows,
				// overwriting the columns named in coverProps.
				excelReader.read(in, new BillCoverSheetHandler(wb, coverProps, entityNumber));
			}

			// The workbook is written even when no handler ran.
			wb.write(out);
			wb.dispose();
		} catch (Exception e) {
			logger.error("处理excel文件的制单人信息时发生异常：", e);
			String msg = ResManager.loadKDString("处理excel文件的制单人信息时发生异常：", "ExcelImportHelper_13", "sys-ricc-platform", new Object[0]);
			throw new RiccBizException(msg, e);
		}
	}

	/**
	 * 根据系统参数控制和实体配置查找导入预处理中需要覆盖的字段
	 * @param entityNumber
	 * @return
	 */
	private static ArrayList<String> getNeedCoverProps(String entityNumber) {
		// Collects the names of importable header and entry fields whose template values the
		// preprocessing overwrites.
		ArrayList<String> coverProps = new ArrayList<>();
        // 配置参数，是否需要覆盖业务单据头模板上的【制单人、制单日期、修改人、修改日期】
		String coverConfig = SysParaUtil.getBillCreateInfoCoverConfig();
		DataEntityPropertyCollection props = EntityMetadataCache.getDataEntityType(entityNumber).getProperties();
		loadNeedCoverProps(coverConfig,coverProps, props,false);
		return coverProps;
	}

	/**
	 * Recurses into entry properties so entry-level creator/modifier fields are collected by name
	 * alongside header fields.
	 */
	private static void loadNeedCoverProps(String coverConfig, ArrayList<String> coverProps, DataEntityPropertyCollection props, boolean isEntryProp) {
		for (IDataEntityProperty prop : props) {
			if (prop instanceof EntryProp) {
				DataEntityPropertyCollection entryProperties = ((EntryProp) prop).getDynamicCollectionItemPropertyType()
						.getProperties();
				loadNeedCoverProps(coverConfig, coverProps, entryProperties, true);
			} else if (prop instanceof IFieldHandle) {
				boolean isImportable = ((IFieldHandle) prop).isImportable();
				if (isImportable) {
					String propName = prop.getName();
					// Creator and create-date fields are added only when the config is "all";
					// modifier and modify-date fields are added for any config value. For example,
					// "all" yields all four kinds, and any other value yields only the modifier
					// kinds.
					if (prop instanceof CreaterProp || prop instanceof CreateDateProp) {
						if ("all".equals(coverConfig)){
							coverProps.add(propName);
						}
					} else if((prop instanceof ModifierProp || prop instanceof ModifyDateProp)){
						coverProps.add(propName);
					}
				}
			}
		}
	}

	/**
	 * 根据实体编码获取导入的操作信息
	 * 
	 * @param entityNumber 实体编码
	 * @return 导入的操作信息
	 */
	public static Map<String, Object> getImportOpInfo(String entityNumber) {
		// 获取实体的所有操作信息
		List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);
		// Stays null when the entity has no operation of type "importdata"; otherwise the first
		// such operation is returned.
		Map<String, Object> importOp = null;
		// 遍历操作信息
		for (Map<String, Object> op : ops) {
			// 获取操作类型
			String opType = (String) op.get("type");
			// 如果操作类型为导入数据
			if ("importdata".equals(opType)) {
				importOp = op;
				break;
			}
		}
		return importOp;
	}
}
