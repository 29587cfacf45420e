/*
 * Calls a chosen set of a class's methods on one target object and records each outcome in a map
 * keyed by Method. A method is called only when every registered filter accepts it, and its
 * arguments come from the first registered provider that claims it. Filters and providers sit in
 * mutable lists that invoke reads on each call, so changes apply to the next invoke.
 */
package com.melnenix.util.etc.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupMethodInvoker {
	
	public GroupMethodInvoker(Class<?> classObj, boolean includeInherited) {
		_includeInherited = includeInherited;
		_classObj = classObj;
	}
	
	public void addFilter(MethodFilter filter) {
		_filters.add(filter);
	}
	
	public void addFilters(List filters) {
		_filters.addAll(filters);
	}
	
	public void removeFilter(MethodFilter filter) {
		_filters.remove(filter);
	}
	
	public List getFilters() {
		return Collections.unmodifiableList(_filters);
	}
	
	public void clearFilters() {
		_filters.clear();
	}
	
	public void addParameterProvider(MethodParameterProvider provider) {
		_paramProviders.add(provider);
	}
	
	public void addParameterProviders(List providers) {
		_paramProviders.addAll(providers);
	}
	
	public void removeParameterProvider(MethodParameterProvider provider) {
		_paramProviders.remove(provider);
	}
	
	public List getParameterProviders() {
		return Collections.unmodifiableList(_paramProviders);
	}
	
	public void clearParameterProviders() {
		_paramProviders.clear();
	}
	
	/**
	 * Each map value is the method's return value or the Throwable it raised; an
	 * InvocationTargetException is unwrapped so the method's own exception is stored, while a
	 * failed setAccessible or an argument mismatch is stored as is.
	 */
	public Map invoke(Object target) {
		Map res = new HashMap();
		Method[] methods = null;
		if(_includeInherited) {
			// getMethods gives public methods including inherited ones; getDeclaredMethods gives
			// this class's own methods of any access but none inherited.
			methods = _classObj.getMethods();
		} else {
			methods = _classObj.getDeclaredMethods();
		}
		for(int i = 0;i < methods.length; i++) {
			if(!_isAccepted(methods[i])) {
				continue;
			}
			try {
				// declared methods may be private or protected
				methods[i].setAccessible(true);
				res.put(
					methods[i], 
					methods[i].invoke(target, _getParameters(methods[i]))
				);
			} catch(Throwable t) {
				res.put(
					methods[i],
					t instanceof InvocationTargetException 
					? ((InvocationTargetException)t).getTargetException() 
					: t
				);
			}
		}
		return res;
	}
	
	private Class _classObj = null;
	private List<MethodFilter> _filters = new ArrayList();
	private List _paramProviders = new ArrayList();
	private boolean _includeInherited = false;
	
	/**
	 * With no filters, every method is accepted.
	 */
	private boolean _isAccepted(Method m) {
		boolean res = true;
		for(Iterator i = _filters.iterator();i.hasNext();) {
			if(!((MethodFilter)i.next()).accept(m)) {
				res = false;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Providers are asked in registration order and the first claiming one wins; with none, null
	 * is passed, which only suits methods without parameters.
	 */
	private Object[] _getParameters(Method m) {
		Object[] res = null;
		for(Iterator i = _paramProviders.iterator();i.hasNext();) {
			MethodParameterProvider provider = (MethodParameterProvider)i.next();
			if(provider.isParameterProviderFor(m)) {
				res = provider.getParameters(m);
				break;
			}
		}
		return res;
	}

}
