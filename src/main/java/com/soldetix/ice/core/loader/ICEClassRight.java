/*
 * Pairs an allow-or-deny type with a class-name pattern; the class loader checks these rules in
 * order.
 */
package com.soldetix.ice.core.loader;

public class ICEClassRight {
	public static final int ALLOW = 1;
	public static final int DENY = 2;

	public int type = DENY;
	public String classPattern = null;

	public ICEClassRight(int type, String pattern) {
		this.type = type;
		this.classPattern = pattern;
	}
}
