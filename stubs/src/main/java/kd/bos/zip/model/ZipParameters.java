// Stand-in of the host platform's API: how files are added to a zip, on zip4j.
package kd.bos.zip.model;

import kd.bos.zip.model.enums.AesKeyStrength;
import kd.bos.zip.model.enums.EncryptionMethod;

public class ZipParameters {
    private boolean encryptFiles;
    private EncryptionMethod encryptionMethod = EncryptionMethod.NONE;
    private AesKeyStrength aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256;

    public void setEncryptFiles(boolean encryptFiles) {
        this.encryptFiles = encryptFiles;
    }

    public void setEncryptionMethod(EncryptionMethod encryptionMethod) {
        this.encryptionMethod = encryptionMethod;
    }

    public void setAesKeyStrength(AesKeyStrength aesKeyStrength) {
        this.aesKeyStrength = aesKeyStrength;
    }

    /** The same parameters for zip4j. */
    public net.lingala.zip4j.model.ZipParameters toZip4j() {
        net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();
        parameters.setEncryptFiles(encryptFiles);
        parameters.setEncryptionMethod(
                net.lingala.zip4j.model.enums.EncryptionMethod.valueOf(encryptionMethod.name()));
        parameters.setAesKeyStrength(
                net.lingala.zip4j.model.enums.AesKeyStrength.valueOf(aesKeyStrength.name()));
        return parameters;
    }
}
