/*
 * String identifiers named for this page's confirm and cancel buttons, main tab, tab page and menu
 * tree, plus a cache key; the private constructor prevents instances.
 */
package kd.sys.ricc.common.constant;

/**
 * 选择配置项界面相关常量
 *
 */
public class SelectConfigItemConst {

    /**
     * 临时缓存-选择配置项界面，指定的一级菜单ID
     */
    public static final String CACHE_SEL_MENUID = "cache_sel_menuId";

    public static final String BTN_OK = "btnok";

    public static final String BTN_CANCEL = "btncancel";

    public static final String TAB_MAIN = "tabap";

    public static final String TABPG_APPFUNC = "tabpage_appfunc";

    public static final String TREE_CLOUDAPPMENU = "tree_cloudappmenu";

    private SelectConfigItemConst() {
    }
}
