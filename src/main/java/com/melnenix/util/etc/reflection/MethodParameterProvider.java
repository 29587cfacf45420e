/*
 * Supplies argument arrays; GroupMethodInvoker uses the first provider claiming a method.
 */
package com.melnenix.util.etc.reflection;

import java.lang.reflect.Method;

public interface MethodParameterProvider {
	
	public boolean isParameterProviderFor(Method m);
	
	public Object[] getParameters(Method m);

}
