// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.util.ArrayList;
import java.util.List;

/**
 * What the user of a data center would see: messages, notifications, confirms, opened and closed
 * forms, returned data. The runner prints and clears it after each step.
 */
public final class Ui {
    private Ui() {
    }

    private static List<String> shown() {
        return DataCenter.current().state("ui.shown", ArrayList::new);
    }

    public static void show(String kind, Object text) {
        List<String> shown = shown();
        synchronized (shown) {
            shown.add(kind + ": " + text);
        }
    }

    public static List<String> drain() {
        List<String> shown = shown();
        synchronized (shown) {
            List<String> copy = new ArrayList<>(shown);
            shown.clear();
            return copy;
        }
    }
}
