/*
 * Transfer mode strings compared by value; the private constructor throws IllegalStateException,
 * so even reflective instantiation fails.
 */
package kd.sys.ricc.common.constant;

public final class TransferType {

	public static final String TRANSFER = "transfer";//传输云
	
	public static final String TRANSFERANDSYN = "transferandsyn";//同步并且传输
	
	public static final String ONLYSYN = "onlysyn";//只同步
	
	public static final String NOT_TRANSFER = "not_transfer";//仅保存数据包
	
	private TransferType() {
		throw new IllegalStateException("Utility class");
	}

}
