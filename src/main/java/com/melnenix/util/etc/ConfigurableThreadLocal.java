package com.melnenix.util.etc;

/**
 * A {@link ThreadLocal} that uses {@link ThreadLocal}'s semantics, but is transparent
 * to use and offers a "switch off" option for turning it into a regular instance.
 * This is useful when globals or statics (e.g. singletons) are used and a test case
 * wants to access them directly.
 */
public class ConfigurableThreadLocal<T> extends ThreadLocal<T>
{
	/**
	 * Fixed at construction. In per-thread mode theValue and needsInit are never used.
	 */
	private boolean useThreadLocal = true;
	private volatile boolean needsInit = true;
	private volatile T theValue;

	/**
	 * Returns a new thread local. If the toggle is false, then the "global" instance
	 * will be used, otherwise, the thread local instance will be used.
	 * 
	 * @param useThreadLocal
	 *			the switch
	 */
	public ConfigurableThreadLocal(boolean useThreadLocal)
	{
		this.useThreadLocal = useThreadLocal;
	}

	/**
	 * Get the value of this thread local, which will either be a thread local
	 * instance or a "global" one.
	 */
	public final T get()
	{
		if (useThreadLocal) {
			return super.get();
		}
		else {
			// In global mode initialValue runs once, and again only after remove().
			if (needsInit) {
				// initialize the global value only once
				synchronized (this) {
					if (needsInit) {
						theValue = initialValue();
						needsInit = false;
					}
				}
			}
			return theValue;
		}
	}

	/**
	 * Set the value of this thread local, which will either be a thread local
	 * instance or a "global" one.
	 */
	public final void set(T value)
	{
		if (useThreadLocal) {
			super.set(value);
		}
		else {
			synchronized (this) {
				theValue = value;
				// any set() marks the value initialized
				needsInit = false;
			}
		}
	}
	
	/**
	 * Removes the entry for this thread local,
	 * which will either be a thread local instance
	 * or a "global" one.
	 */
	public final void remove() {
		if (useThreadLocal) {
			super.remove();
		}
		else {
			synchronized (this) {
				theValue = null;
				// The next get() runs initialValue() again.
				needsInit = true;
			}
		}
	}
}
