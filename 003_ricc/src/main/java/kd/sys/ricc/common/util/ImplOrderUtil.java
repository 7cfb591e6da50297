/*
 * Assigns dotted sort codes such as "01.03" to records in the form's entity, as tree nodes (child
 * codes extend the parent's code) or as flat records grouped under a group record.
 * treeParentChange and groupChange each query the current highest code in the relevant scope,
 * sorted descending and limited to one or two rows, then either increment it with getNewOder or
 * start a new branch with ".01", and write the result to the model field named by orderKey.
 */
package kd.sys.ricc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 实施层级编码
 */
public class ImplOrderUtil {
    /**
     * Appended to the sort field name to order the query from highest to lowest code.
     */
    public static final String ORDER_DESC = " desc";
    private static final String FIELD_PARANT = "parent";
    private static final String FIELD_GROUP = "group";
    public static final String LEVEL = "level";


    private ImplOrderUtil() {
    }

    /**
     * 新的编码数据
     *
     * @param parentOrderArr
     * @return
     */
    public static String getNewOder(String[] parentOrderArr) {
        // The last segment must be numeric; a non-numeric one makes parseInt throw.
        int newEndOrder = Integer.parseInt(parentOrderArr[parentOrderArr.length - 1]);
        //最后一位 +1
        newEndOrder++;
        StringBuilder newOrder = new StringBuilder();
        for (int i = 0; i < parentOrderArr.length - 1; i++) {
            newOrder.append(parentOrderArr[i]);
            newOrder.append('.');
        }
        // Pads to two digits only below 10, e.g. ["01","02","09"] gives "01.02.10" and ["03"]
        // gives "04".
        if (newEndOrder < 10) {
            newOrder.append('0');
        }
        newOrder.append(newEndOrder);
        return newOrder.toString();
    }

    /**
     * 数节点的 父节点改变 改变编码
     * 按编码倒序取同级最大编码
     * @param view
     * @param orderKey
     */
    public static void treeParentChange(IFormView view, String orderKey) {
        int level = view.getModel().getDataEntity().getInt(LEVEL);
        DynamicObject thisParent = view.getModel().getDataEntity().getDynamicObject(FIELD_PARANT);
        long parentId = 0;
        if (thisParent != null) {
            parentId = thisParent.getLong("id");
        }
        String selectField = orderKey + ",parent,id,level";
        QFilter[] qfitlters;
        // Root nodes compare across the whole first level; deeper nodes compare only among
        // children of the same parent.
        qfitlters = new QFilter[]{new QFilter(LEVEL, "=", level)};
        if (level != 1) {
            qfitlters = new QFilter[]{new QFilter(FIELD_PARANT, "=", parentId)};
        }
        // Sorting is on the string code, so the first row is the lexically highest sibling code.
        DynamicObject[] parentOrder = BusinessDataServiceHelper.load(view.getEntityId(), selectField, qfitlters, orderKey + ORDER_DESC, 1);
        String newOder = "";
        if (parentOrder.length <= 0) {
            //当前层级无子节点，将父节点查出 id=parent
            qfitlters = new QFilter[]{new QFilter("id", "=", parentId)};
            // With no sibling, the parent record itself is loaded by id, so its code can be used
            // as the prefix.
            parentOrder = BusinessDataServiceHelper.load(view.getEntityId(), selectField, qfitlters, orderKey + ORDER_DESC, 2);
        }
        if (parentOrder.length <= 0 && level == 1) {
            // The first root node starts at "01".
            newOder = "01";
        } else {
            DynamicObject one = parentOrder[0];
            DynamicObject tempDyn = (DynamicObject) one.get(FIELD_PARANT);
            // A matching parent id means the row is a sibling, so its last segment is incremented,
            // e.g. sibling "02.05" gives "02.06".
            if (tempDyn != null && parentId == tempDyn.getLong("id")) {
                String parentOrderStr = one.getString(orderKey);
                String parentOrderArr[] = parentOrderStr.split("\\.");
                newOder = getNewOder(parentOrderArr);
            } else {
                //查到的不是同级节点，使用其编码+.01
                newOder = one.getString(orderKey) + ".01";
                if (level == 1) {
                    int newNum = Integer.parseInt(one.getString(orderKey)) + 1;
                    // Root nodes have no parent to match, so the highest root code is incremented
                    // and padded, e.g. "09" gives "10".
                    newOder = newNum >= 10 ? "" + newNum : "0" + newNum;
                }
            }
        }
        // Only the form model is updated; nothing is saved here.
        view.getModel().setValue(orderKey, newOder);
    }

    /**
     * 平铺节点-分组改变 改变编码
     *
     * @param view
     * @param orderKey
     * @param treeOrderKey
     * @param groupEntity
     */
    public static void groupChange(IFormView view, String orderKey, String treeOrderKey, String groupEntity) {
        DynamicObject thisGroup = (DynamicObject) view.getModel().getValue(FIELD_GROUP);
        if (thisGroup == null) {
            // Without a group there is no scope for comparison, and the code field is left
            // unchanged.
            return;
        }
        long groupId = thisGroup.getLong("id");
        String selectField = orderKey + ",group,id";
        QFilter[] qfitlters;
        qfitlters = new QFilter[]{new QFilter(FIELD_GROUP, "=", groupId)};
        DynamicObject[] parentOrder = BusinessDataServiceHelper.load(view.getEntityId(), selectField, qfitlters, orderKey + ORDER_DESC, 1);
        String newOder = "";
        // An empty code on the highest row is treated like an empty group.
        if (parentOrder.length > 0 && !"".equals(parentOrder[0].getString(orderKey))) {
            String parentOrderStr = parentOrder[0].getString(orderKey);
            String parentOrderArr[] = parentOrderStr.split("\\.");
            newOder = getNewOder(parentOrderArr);
        } else {
            //分组下无数据，使用分组的编码+.01
            qfitlters = new QFilter[]{new QFilter("id", "=", groupId)};
            parentOrder = BusinessDataServiceHelper.load(groupEntity, treeOrderKey + ",id", qfitlters, treeOrderKey + ORDER_DESC, 1);
            // The group's own tree code gets ".01", e.g. group "02.01" gives "02.01.01".
            newOder = parentOrder[0].getString(treeOrderKey) + ".01";
        }
        view.getModel().setValue(orderKey, newOder );
    }


}
