// Stand-in of the host platform's API: the tree of business clouds and their apps
// (bos_devportal_bizcloud, bos_devportal_bizapp rows of the data center).
package kd.bos.servicehelper.devportal;

import java.util.Comparator;
import java.util.List;

import host.DataCenter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

public class BizAppServiceHelp {
    private static final String ROOT = "/biz";

    private BizAppServiceHelp() {
    }

    /**
     * A root node ("/biz") holding a node per cloud (id: the cloud id, data "cloud") holding a node
     * per app of the cloud (id: the app id, data "app", parent id: the cloud id), each level ordered
     * by number; the arguments do not narrow it. The clouds are the top level: they name no parent,
     * so a caller may give the root an id of its own.
     */
    public static TreeNode getSubsysTree(String cloudId, String appId, String searchText, String level,
            boolean showCloud, boolean showApp, boolean withExtend) {
        TreeNode root = node(ROOT, "", "业务云", null);
        List<DynamicObject> clouds = DataCenter.current().rows("bos_devportal_bizcloud");
        List<DynamicObject> apps = DataCenter.current().rows("bos_devportal_bizapp");
        clouds.sort(Comparator.comparing(row -> row.getString("number")));
        apps.sort(Comparator.comparing(row -> row.getString("number")));
        for (DynamicObject cloud : clouds) {
            TreeNode cloudNode = node(cloud.getString("id"), "", cloud.getLocaleString("name").getLocaleValue(), "cloud");
            for (DynamicObject app : apps) {
                Object appCloud = app.get("bizcloud_id");
                if (appCloud != null && appCloud.toString().equals(cloud.getString("id"))) {
                    cloudNode.addChild(node(app.getString("id"), cloudNode.getId(), app.getLocaleString("name").getLocaleValue(), "app"));
                }
            }
            root.addChild(cloudNode);
        }
        return root;
    }

    private static TreeNode node(String id, String parentId, String text, String data) {
        TreeNode node = new TreeNode();
        node.setData(data);
        node.setId(id);
        node.setParentid(parentId);
        node.setText(text);
        return node;
    }
}
