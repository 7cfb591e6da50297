// Stand-in of the host platform's API: zip encryption methods (named as zip4j's).
package kd.bos.zip.model.enums;

public enum EncryptionMethod {
    NONE, AES
}
