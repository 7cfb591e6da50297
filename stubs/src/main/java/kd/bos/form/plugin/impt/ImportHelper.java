// Stand-in of the host platform's API: helpers of the import page.
package kd.bos.form.plugin.impt;

public class ImportHelper {
    private ImportHelper() {
    }

    /** A column width in 1/256 characters: the given width, else the title's length, at least 8. */
    public static int calcColumnWidth(String title, int minWidth, double width) {
        double chars = width > 0 ? width : Math.max(8, title == null ? 0 : title.length() * 2);
        return (int) Math.max(minWidth, chars * 256);
    }
}
