/*
 * String identifiers for page types; the empty private constructor keeps the class from being
 * instantiated outside itself.
 */
package kd.sys.ricc.common.constant;

public final class PageType {

	public static final String BOS_LIST = "bos_list";

	public static final String BOS_TEMPLATETREELIST = "bos_templatetreelist";

	public static final String BOS_TREELIST = "bos_treelist";

	public static final String BOS_DYNAMICFORM = "bos_dynamicform";
	
	//自定义页类型
	public static final String CUSTOM = "custom";

	private PageType() {

	}	
}
