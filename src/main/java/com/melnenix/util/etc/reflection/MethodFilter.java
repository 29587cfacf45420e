/*
 * Decides which methods GroupMethodInvoker calls; every registered filter must accept.
 */
package com.melnenix.util.etc.reflection;

import java.lang.reflect.Method;

public interface MethodFilter {
	
	public boolean accept(Method m);

}
