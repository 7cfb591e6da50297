// Stand-in of the host platform's API: the texts of the resource files; the stand-in has one
// locale, so a text is the one the code gives.
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
