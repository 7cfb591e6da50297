/*
 * Runs a fast transfer of the data packets picked in a list page. Each packet is zipped to a
 * temporary file and hex-encoded, then sent with ApiUtil.transfer to the target data center named
 * in the task parameters, and the outcome is written to an execution log. realExecute calls
 * initTask first, because initTask fills the selected packets, their count, the transfer type and
 * the login parameters that every later step reads. For each packet a fresh LogRecorder is used
 * and preWriteLog is called before any work, then one closing afterWriteLog or afterWriteEntryLog
 * call is made on the branch where the packet ends.
 */
package kd.sys.ricc.business.transfer;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sys.ricc.business.datapacket.download.DataPacketDownLoader;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.Hex;

/**
 * @Description 传输包快速传输Task
 */
public class PacketFastTransferTask extends AbstractSerailTask {
  private static final Log log = LogFactory.getLog(PacketFastTransferTask.class);
  /**
   * Appended to the packet number to name the temporary zip, so packet number P001 gives P001.zip.
   */
  private static final String ZIP_SUFFIX = ".zip";
  /**
   * 执行日志的处理类
   */
  private final ConfigLogImpl configLog = new ConfigLogImpl();
  /**
   * Stays null until the first getProcess call creates it.
   */
  private TransferPacketProgress transferProcess;
  /**
   * 本次list页面选择传输包的数量
   */
  private int selectedPacketCount = 0;
  /**
   * 成功处理传输包的数量
   */
  private int successPacketCount = 0;
  /**
   * List列表页面选中的所有传输包
   */
  private DynamicObject[] selectedDataPackets;
  /**
   * 登录目标数据中心的必要参数
   */
  private Map<String, Object> loginParam;
  /**
   * 与传输API中各个类型的方法名相对应，如同步onlysyn
   */
  private String transferType;
  /**
   * 快速传输日志id
   */
  private Object fasttransferLogId;

  /**
   * Packets are handled one after another in load order. complete runs only after the loop ends,
   * so an exception that escapes handleDataPackets means it is not reached.
   */
  @Override
  public void realExecute(RequestContext requestContext, Map<String, Object> paraMap) {
    this.initTask(paraMap);
    this.handleDataPackets();
    // 数据任务处理执行完毕后，调用进度条完成。
    this.getProcess().complete();
  }

  /**
   * API传回的列表参数进行反序列化成实体，以取得list列表页面所选的传输包实体。
   *
   * @param paraMap 由API传回的参数
   */
  private void initTask(Map<String, Object> paraMap) {
    // This is null if the key is absent, and the value is passed unchanged into every preWriteLog
    // call.
    this.fasttransferLogId = paraMap.get("fasttransferlogid");
    String selectRowsStr = (String) paraMap.get("selectRows");
    // selectRows carries the serialized list selection; only its primary keys are used, to reload
    // the full ricc_datapacket objects.
    ListSelectedRowCollection listSelectedRows = ListSelectedRowCollection.deSerialize(selectRowsStr);
    Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
    DynamicObjectType dataPacketType = EntityMetadataCache.getDataEntityType("ricc_datapacket");
    // The count is taken from the loaded objects, so it matches the number of iterations in
    // handleDataPackets.
    this.selectedDataPackets = BusinessDataServiceHelper.load(primaryKeyValues, dataPacketType);
    // 取传输包数量
    this.selectedPacketCount = this.selectedDataPackets.length;
    // 进度条标题
    String msgTpl = ResManager.loadKDString("共勾选 %1$s 个传输包。%n", "PacketFastTransferTask_2", "sys-ricc-platform");
    // With three loaded packets, %1$s becomes 3 and %n adds the platform line separator.
    this.getProcess().feedbackTitle(String.format(msgTpl, this.selectedPacketCount));
    // 操作类型
    this.transferType = (String) paraMap.get("transfertype");
    // 获取目标登录的必要参数
    this.loginParam = this.getLoginParam(paraMap);
  }

  /**
   * 从API传回的参数中获取目标数据中心登陆的必要信息
   *
   * @param paraMap 不能为null
   * @return 返回登陆的必要信息
   */
  private Map<String, Object> getLoginParam(Map<String, Object> paraMap) {
    // Unboxing throws NullPointerException if targetdatacenter is missing. The same id is later
    // stored as a boxed Long under tarDataCenterPk, which beforePacketTransfer reads back with a
    // (long) cast.
    long targetDataCenterId = (Long) paraMap.get("targetdatacenter");
    String targetDataCenterUser = (String) paraMap.get("targetdatacenteruser");
    Map<String, Object> loginParamMap = new HashMap<>(6);
    DynamicObject targetDataCenter = BusinessDataServiceHelper.loadSingle(Long.valueOf(targetDataCenterId), "ricc_destaccount");
    loginParamMap.put("evnurl", targetDataCenter.getString("evnurl"));
    loginParamMap.put("appsecuret", targetDataCenter.getString("appsecuret"));
    loginParamMap.put("targetdatacenteruser", targetDataCenterUser);
    loginParamMap.put("accountId", targetDataCenter.getString("number"));
    loginParamMap.put("evntype", targetDataCenter.getString("evntype"));
    // 目标账套的单据Id
    loginParamMap.put("tarDataCenterPk", targetDataCenterId);
    return loginParamMap;
  }

  /**
   * 依次遍历处理选择的传输包
   */
  private void handleDataPackets() {
    // complete counts every packet visited, failures included, and is passed to feedbackProgress
    // together with the running successPacketCount.
    int complete = 0;
    for (DynamicObject dataPacket : this.selectedDataPackets) {
      // 每遍历一笔，代表处理完一笔传输包
      complete++;
      // Each packet gets its own recorder, so one packet's errors never reach the next packet's
      // log.
      LogRecorder errMsg = new LogRecorder();
      Object packetId = dataPacket.get("id");
      String datapacketNum = dataPacket.getString("number");
      // The log is opened before validation. A packet without sub-packets still gets a closed log
      // entry with a total of 1 and 0 successes.
      this.beforePacketTransfer(dataPacket, (long) packetId, datapacketNum);

      // 校验：传输包是否存在子传输包
      DynamicObjectCollection subPackets = dataPacket.getDynamicObjectCollection("subdatapacket");
      if (Objects.isNull(subPackets) || subPackets.isEmpty()) {
        errMsg.append(ResManager.loadKDString("传输包不存在子传输包。", "PacketFastTransferTask_6", "sys-ricc-platform"));
        this.configLog.afterWriteLog(1, 0, errMsg);
        // continue skips the rest of the loop body, including the progress update for this packet.
        continue;
      }
      // 子传输包数量
      int subDataPacketSize = subPackets.size();
      // 传输过程中用到的错误信息数量，如果操作类型为同步类，这设置为子包数量，反之则为1
      boolean needSyn = "transferandsyn".equals(this.transferType) || "onlysyn".equals(this.transferType);
      // With transferandsyn and 4 sub-packets, a failure is logged against a total of 4; any
      // non-sync type logs a total of 1.
      int totalInLog = needSyn ? subDataPacketSize : 1;
      // 步骤一：打包、压缩、hex转码
      String dataStream = this.compressPacketToHexStr(dataPacket, datapacketNum, errMsg);
      // A null result means compression failed, and errMsg already holds the reason.
      if (dataStream == null) {
        this.configLog.afterWriteLog(totalInLog, 0, errMsg);
      } else {
        // 步骤二：调用API传输
        Map<String, Object> response = this.invokeTransferApi(dataStream, datapacketNum, errMsg);
        // A null response means the API call threw an exception, and errMsg already holds the
        // reason.
        if (response != null) {
          // 步骤三：处理结果
          this.processApiResult(response, packetId, subDataPacketSize, totalInLog, errMsg);
        } else {
          this.configLog.afterWriteLog(totalInLog, 0, errMsg);
        }
      }
      // 更新进度条信息
      this.getProcess().feedbackProgress(this.selectedPacketCount, this.selectedPacketCount, complete, this.successPacketCount);
    }
  }

  /**
   * 将选择的传输包打包、压缩、Hex转码
   *
   * @param dataPacket 传输包实体
   * @param dataPacketNum 在日志中标记的编码
   * @param errMsg 保存错误信息
   * @return hex转码的传输包内容
   */
  private String compressPacketToHexStr(DynamicObject dataPacket, String dataPacketNum, LogRecorder errMsg) {
    // dataStream stays null unless encoding succeeds. The directory from checkAndCreateDir is
    // deleted in the finally block, which runs after try-with-resources has closed the stream,
    // even when reading or encoding fails.
    String dataStream = null;
    // 压缩包名为传输包编码.zip
    try {
      // 先获取存放压缩包的路径
      String zipPath = FileUtils.generateLocalPath();
      // 创建
      File zipFileDir = FileUtils.checkAndCreateDir(zipPath);
      String zipName = dataPacketNum + ZIP_SUFFIX;
      // 生成压缩包
      String zipFilePath = DataPacketDownLoader.packetToZip(dataPacket, zipPath, zipName);
      // 再将压缩包转成输入流，hex转码
      try (InputStream inputStream = Files.newInputStream(Paths.get(zipFilePath))) {
        // The whole zip is read into memory before it is encoded.
        byte[] dataPacketBytes = FileUtils.inputStreamToByte(inputStream);
        dataStream = Hex.encode(dataPacketBytes);
      } finally {
        // 无论有无异常，都将生成的文件删除
        FileUtils.deleteLocalFile(zipFileDir);
      }
    } catch (Exception e) {
      // Any exception from path creation, zipping, reading, encoding or cleanup lands here. The
      // packet number and the exception go into errMsg, and null tells the caller to close the log
      // as failed.
      log.info("打包压缩失败。", e);
      String msgTpl = ResManager.loadKDString("传输包“%s”文件数据压缩失败，请联系管理员进行处理：", "PacketFastTransferTask_10",
          "sys-ricc-platform");
      errMsg.append(String.format(msgTpl, dataPacketNum), e);
      return null;
    }
    return dataStream;
  }

  /**
   * 打印同步和传输包的一些参数，生成初始的执行日志
   *
   * @param dataPacket 传输包实体
   * @param id 传输包的ID
   * @param datapacketNum 传输包的number
   */
  private void beforePacketTransfer(DynamicObject dataPacket, long id, String datapacketNum) {
    String billName = dataPacket.getString("name");
    String datapacketNameAndNo = datapacketNum + " | " + billName;
    // toString throws if targetdatacenteruser was null in the task parameters.
    String tarLoginUser = this.loginParam.get("targetdatacenteruser").toString();
    long tarDataCenterPk = (long) this.loginParam.get("tarDataCenterPk");
    // transferandsyn opens the log with type "5"; every other transfer type, onlysyn included,
    // uses "1".
    if ("transferandsyn".equals(this.transferType)) {
      this.configLog.preWriteLog("5", this.taskId, id, tarDataCenterPk, tarLoginUser, this.fasttransferLogId);
    } else {
      this.configLog.preWriteLog("1", this.taskId, id, tarDataCenterPk, tarLoginUser, this.fasttransferLogId);
    }
    log.info(String.format(ResManager.loadKDString("校验参数:: 包：%1$s, 操作类型：%2$s",
        "PacketFastTransferTask_5", "sys-ricc-platform"), datapacketNameAndNo, this.transferType));
  }

  /**
   * 调用传输API进行传输的处理
   *
   * @param dataStream hex转码后的传输包内容
   * @param datapacketNum 传输包编码，仅作日志打印
   * @param errMsg 错误信息容器
   * @return 返回值在调用后的processApiResult函数进行处理
   */
  private Map<String, Object> invokeTransferApi(String dataStream, String datapacketNum, LogRecorder errMsg) {
    // The payload has three entries: the hex data, the packet number, and the transfer type used
    // as the remote method name.
    Map<String, String> data = new HashMap<>(4);
    data.put("data", dataStream);
    data.put("packetNumber", datapacketNum);
    data.put("methodName", this.transferType);
    log.info("传输或同步传输包编码：" + datapacketNum);
    log.info("传输或同步类型参数：" + this.transferType);
    String response = null;
    try {
      // Only exceptions from the call itself are caught. A response that fastjson cannot parse
      // fails in parseObject below and propagates to handleDataPackets.
      response = ApiUtil.transfer(data, this.loginParam);
    } catch (Exception e) {
      log.error("在线传输接口调用异常。", e);
      errMsg.append(ResManager.loadKDString("传输包在线传输发生异常：", "PacketFastTransferTask_8", "sys-ricc-platform"), e);
      return null;
    }
    log.info("在线传输接口返回数据信息：" + response);
    // The response is parsed into a raw Map whose data and message entries processApiResult reads
    // as strings.
    return JSON.parseObject(response, Map.class);
  }

  /**
   * 传输过后，对返回值进行处理
   *
   * @param resp invokeTransferApi的返回值
   * @param packetId 传输包的id，查询日志用
   * @param subPacketSize 子传输包的数量
   * @param totalInLog 传输过程中用到的错误信息数量，如果操作类型为同步类，则设置为子包数量，反之则为1
   * @param errMsg 错误信息容器
   */
  private void processApiResult(Map<String, Object> resp, Object packetId, int subPacketSize, int totalInLog,
      LogRecorder errMsg) {
    // 传输结果（或同步结果）
    String transferResult = (String) resp.get("data");
    LogRecorder syncMessage;
    // message is expected to be a serialized LogRecorder. If deserializing it throws, the raw
    // value is wrapped in a new recorder so that later getMessageStr calls still have text.
    try {
      syncMessage = SerializationUtils.fromJsonString((String)resp.get("message"), LogRecorder.class);
    } catch (Exception e) {
      log.error("转成LogRecorder对象失败。", e);
      syncMessage = new LogRecorder();
      syncMessage.append(resp.get("message"));
    }
    // A missing data entry counts as a transfer failure, with the remote message text as the
    // reason.
    if (transferResult == null) {
      String msgTpl = ResManager.loadKDString("传输失败，原因：%s", "PacketFastTransferTask_0", "sys-ricc-platform");
      errMsg.append(String.format(msgTpl, syncMessage.getMessageStr()), syncMessage.getDevMessageStr());
      this.configLog.afterWriteLog(totalInLog, 0, errMsg);
      return;
    }
    log.info("传输或同步设置最后状态：" + transferResult);
    // 同步条目存在异常，则将同步条目的错误详细信息打印
    String entryLogsStr = syncMessage.getEntryLogs();
    // Entry logs are parsed only for results 3 and 4; everywhere else the success count stays 0.
    int entrySynSuccessCount = 0;
    // Only results 0 and 4 increase successPacketCount, while 0, 3 and 4 all mark the packet
    // through afterDownload.
    switch (transferResult) {
      // 传输成功
      case "0":
        errMsg.append(ResManager.loadKDString("传输成功。", "PacketFastTransferTask_7", "sys-ricc-platform"));
        // Result 0 always logs a total of 1 and 1 success, whatever totalInLog holds.
        this.configLog.afterWriteLog(1, 1, errMsg);
        this.afterDownload(packetId);
        this.successPacketCount++;
        break;
      // 传输或同步发生异常
      case "1":
        errMsg.append(syncMessage.getMessageStr(), syncMessage.getDevMessageStr());
        this.configLog.afterWriteLog(totalInLog, 0, errMsg);
        break;
      // 传输成功，同步部分成功，有同步的子条目失败
      case "3":
        this.afterDownload(packetId);
        // Without entry logs, the remote messages are recorded as they are and the entry success
        // count stays 0.
        if (StringUtils.isEmpty(entryLogsStr)) {
          errMsg.append(syncMessage.getMessageStr(), syncMessage.getDevMessageStr());
        } else {
          errMsg.append(ResManager.loadKDString("传输成功，同步失败。", "PacketFastTransferTask_14", "sys-ricc-platform"));
          errMsg.appendDev(syncMessage.getDevMessageStr());
          entrySynSuccessCount = this.parseEntrySynLog(entryLogsStr);
        }
        // With 5 sub-packets and 3 entries of status "1", this logs a total of 5 and 3 successes.
        this.configLog.afterWriteEntryLog(subPacketSize, entrySynSuccessCount, errMsg);
        break;
      // 传输成功，同步全部成功
      case "4":
        this.afterDownload(packetId);
        errMsg.setMessage(ResManager.loadKDString("传输成功，同步成功。", "PacketFastTransferTask_15", "sys-ricc-platform"));
        // The success count still comes from the entry logs, so an empty log string gives 0
        // successes against subPacketSize.
        entrySynSuccessCount = this.parseEntrySynLog(entryLogsStr);
        this.configLog.afterWriteEntryLog(subPacketSize, entrySynSuccessCount, errMsg);
        this.successPacketCount++;
        break;
      // 其他情况，未知
      default:
        String msgTpl = ResManager.loadKDString("出现未知返回结果：%s，请联系管理员。", "PacketFastTransferTask_9",
            "sys-ricc-platform");
        // The unexpected code itself is put into the message so it shows up in the log.
        errMsg.append(String.format(msgTpl, transferResult), syncMessage.getDevMessageStr());
        this.configLog.afterWriteLog(totalInLog, 0, errMsg);
    }
  }

  @Override
  public TransferPacketProgress getProcess() {
    // One progress object is created per task instance; the title from initTask and the counts
    // from handleDataPackets all go to it.
    if (this.transferProcess == null) {
      this.transferProcess = new TransferPacketProgress(this.taskId, CommonConstant.getMsgTransferTaskName());
    }
    return this.transferProcess;
  }

  private void afterDownload(Object packetId) {
    List<Object> addDownloadPacketList = new ArrayList<>(1);
    // The single id is wrapped in a list because CommonUtil.afterDownload takes a list of packet
    // ids.
    addDownloadPacketList.add(packetId);
    CommonUtil.afterDownload(addDownloadPacketList);
  }

  /**
   * 解析返回的同步条目日志，并写入执行日志的同步分录
   *
   * @param entryLogsStr 含有同步条目日志的字符串
   * @return 同步成功的条目数量
   */
  private int parseEntrySynLog(String entryLogsStr) {
    int successEntryCount = 0;
    if (!StringUtils.isEmpty(entryLogsStr)) {
      // Entries are deserialized using the synlogentry collection type of a fresh ricc_log object,
      // so entryLogsStr has to match that entry layout.
      Object[] entryLogs =  DynamicObjectSerializeUtil.deserialize(entryLogsStr,
          BusinessDataServiceHelper.newDynamicObject("ricc_log").getDynamicObjectCollection("synlogentry")
              .getDynamicObjectType());
      for (Object entryLogObj : entryLogs) {
        DynamicObject entryLog = (DynamicObject) entryLogObj;
        String entrySynStatus = entryLog.getString("entrysynstatus");
        String entryLogTag = entryLog.getString("synlog_tag");
        int entrySuccessCount = entryLog.getInt("entrysuccesscount");
        int entryFailedCount = entryLog.getInt("entryfailedcount");
        // Only status "1" adds to the success count; entries with other statuses are still written
        // to the log with their own counts.
        if ("1".equals(entrySynStatus)) {
          successEntryCount += 1;
        }
        int seq = entryLog.getInt("seq");
        // Each entry's sequence number, status, tag and counts are copied into the sync entries of
        // this packet's execution log.
        configLog.buildEntrySyncLogWithMsg(entrySynStatus, entryLogTag, seq, entrySuccessCount, entryFailedCount);
      }
    }
    return successEntryCount;
  }

}
