// Stand-in of the host platform's API: the languages of the platform.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /** The language of the current request. */
    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }
}
