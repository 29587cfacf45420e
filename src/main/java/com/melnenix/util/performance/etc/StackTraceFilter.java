/*
 * Hides stack frames by testing one chosen part of each frame against a regular expression that
 * must match in full: the class name, the file name, the method name or the whole frame text.
 * doFilter nulls hidden entries of the caller's array in place. getFilteredAsString prints the
 * remaining frames and collapses each run of hidden or already-null entries into one "..." line.
 * Both rely on testStackElement, where inclusive mode (the default) hides frames that do not match
 * and exclusive mode hides frames that do.
 */
package com.melnenix.util.performance.etc;

import java.util.regex.Pattern;

public class StackTraceFilter {

	private Pattern filter;
	private FilterOption option;
	private boolean isInclusive;
	
	public enum FilterOption {
		Class,
		File,
		Method,
		All
	}
	
	/*
	 * By default the filter will be inclusive
	 */
	public StackTraceFilter(Pattern filter) {
		this(filter,FilterOption.Class);
	}
	
	/*
	 * By default the filter will be inclusive and a class filter
	 */
	public StackTraceFilter(String filter) {
		this(filter,FilterOption.Class);
	}
	
	public StackTraceFilter(String filter, FilterOption option) {
		this(Pattern.compile(filter), option);
	}
	
	private StackTraceFilter(Pattern filter, FilterOption option) {
		this.filter = filter;
		this.option = option;
		this.isInclusive = true;
	}

	public void setFilterInclusive(boolean inclusive) {
		this.isInclusive = inclusive;
	}
	
	public boolean isFilterInclusive() {
		return this.isInclusive;
	}
	
	/**
	 * Changes the caller's array; the same array can then be passed to getFilteredAsString, which
	 * treats the nulled entries as hidden.
	 */
	public void doFilter(StackTraceElement[] trace) {
		int depth = trace.length;
		for (int i=0; i < depth; i++) {
			if (this.testStackElement(trace[i])) {
				trace[i] = null;
			}
		}
	}
	
	/*
	 * Returns a string representation of this filtered stack
	 */
	public String getFilteredAsString(StackTraceElement[] trace) {
		int depth = trace.length;
		boolean elided = false;
		String newline = System.getProperty("line.separator");
		StringBuilder buff = new StringBuilder();
		
		for (int i=0; i<depth; i++) {
			// The null check must come first, because testStackElement on a null entry from
			// doFilter would throw.
			if (trace[i] == null || this.testStackElement(trace[i])) {
				if (!elided) {
					buff.append("...").append(newline);
					elided = true;
				}
			}
			else {
			    elided=false;
				buff.append(trace[i].toString()).append(newline);
			}
		}
		return buff.toString();
	}

	private String getElementToFilter(StackTraceElement e) {
		switch (option) {
		case Class:
			return e.getClassName();
		case File:
			// A frame without a source file name, such as a native one, is matched as "".
			return e.getFileName() != null ? e.getFileName() : "";
		case Method:
			return e.getMethodName();
		case All:
			return e.toString();
		default:
			return null;
		}
	}
	
	public String getFilterString() {
		return this.filter.pattern();
	}

	private boolean testStackElement(StackTraceElement e) {
		boolean result = filter.matcher(this.getElementToFilter(e)).matches();
		// Returning true means hide the frame; for example, an inclusive filter "java\\..*" on
		// Class hides com.x.Foo and keeps java.lang.Thread.
		return this.isInclusive ? !result : result;
	}
}
