// Stand-in of the host platform's API: a reader of metadata ids.
package kd.bos.metadata.dao;

public class MetadataReader {
    public String loadIdByNumber(String number, MetaCategory category) {
        return MetadataDao.getIdByNumber(number, category);
    }
}
