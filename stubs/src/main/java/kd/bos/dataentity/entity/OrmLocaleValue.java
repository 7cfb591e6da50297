// Stand-in of the host platform's API: the locale text a multi-language field holds.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }
}
