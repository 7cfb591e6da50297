/*
 * File transfer forms; getValue gives "byteArray" or "tempFile", which differ in case from the
 * constant names.
 */
package kd.sys.ricc.common.enums;

/**
 * 文件传输形式
 */
public enum FileTransferType {

	/*
	 * 字节数组
	 */
	ByteArray("byteArray"), 
	/*
	 * 临时文件路径
	 */
	TempFile("tempFile");

	private String intValue;

	private FileTransferType(String value) {
		intValue = value;
	}

	public String getValue() {
		return intValue;
	}
}
