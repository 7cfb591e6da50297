// Stand-in of the host platform's API: exports objects of a service into a zip (kept in the
// temp file cache) and imports such a zip.
package kd.bos.print.business.metedata.service.migrate;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public abstract class AbstractImpExp<S, M> {
    /** Exports the objects into a zip in the temp file cache for the seconds given; returns its url. */
    public abstract String doExport(List<String> ids, int timeout);

    /** Imports a zip: {"count": Integer, "success": Integer, "message": List of error texts}. */
    public abstract Map<String, Object> doImport(InputStream in);
}
