/*
 * Contract for one packet data format: export writes the data to a local temporary file, import
 * loads it, and both report through SdpOutputParams.
 */
package kd.sys.ricc.business.datapacket.core;

import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

public interface ISubDataPacket {

    /**
     * 导出数据，并写入本地临时文件
     */
    SdpOutputParams exportPacket(SdpInputParams inParams);

    /**
     * 导入数据
     */
    SdpOutputParams importPacket(SdpInputParams sdpInputParams);
}
