// Stand-in of the host platform's API: how an imported process differs from the local one: the
// nodes (resource ids of the process JSON's "childShapes") added, removed and kept.
package kd.bos.workflow.engine.impl.scheme.model;

import java.util.List;

public class ProcessDiffResult {
    private final List<String> addedNodes;
    private final List<String> removedNodes;
    private final List<String> keptNodes;

    public ProcessDiffResult(List<String> addedNodes, List<String> removedNodes, List<String> keptNodes) {
        this.addedNodes = addedNodes;
        this.removedNodes = removedNodes;
        this.keptNodes = keptNodes;
    }

    @Override
    public String toString() {
        return "added " + addedNodes + ", removed " + removedNodes + ", kept " + keptNodes;
    }
}
