// Stand-in of the host platform's API: AES key strengths of zip encryption (named as zip4j's).
package kd.bos.zip.model.enums;

public enum AesKeyStrength {
    KEY_STRENGTH_256
}
