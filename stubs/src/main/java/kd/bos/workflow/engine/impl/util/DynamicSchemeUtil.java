// Stand-in of the host platform's API: compares process designs.
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.impl.scheme.model.ProcessDiffResult;

public class DynamicSchemeUtil {
    private DynamicSchemeUtil() {
    }

    /**
     * The nodes of the new process (its JSON's "childShapes", by "resourceId", at any depth) that the
     * old one lacks, the old one's nodes the new one lacks, and those both have. Text that is no
     * process JSON has no nodes.
     */
    public static ProcessDiffResult diffProcessNodes(String oldProcess, String newProcess) {
        Set<String> oldNodes = nodes(oldProcess);
        Set<String> newNodes = nodes(newProcess);
        List<String> added = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        for (String node : newNodes) {
            (oldNodes.contains(node) ? kept : added).add(node);
        }
        List<String> removed = new ArrayList<>();
        for (String node : oldNodes) {
            if (!newNodes.contains(node)) {
                removed.add(node);
            }
        }
        return new ProcessDiffResult(added, removed, kept);
    }

    private static Set<String> nodes(String process) {
        Set<String> nodes = new LinkedHashSet<>();
        try {
            Object json = process == null ? null : JSON.parse(process);
            if (json instanceof JSONObject) {
                collect((JSONObject) json, nodes);
            }
        } catch (RuntimeException e) {
            nodes.clear();
        }
        return nodes;
    }

    private static void collect(JSONObject shape, Set<String> nodes) {
        JSONArray children = shape.getJSONArray("childShapes");
        if (children == null) {
            return;
        }
        for (Object child : children) {
            if (child instanceof JSONObject) {
                String id = ((JSONObject) child).getString("resourceId");
                if (id != null) {
                    nodes.add(id);
                }
                collect((JSONObject) child, nodes);
            }
        }
    }
}
