package com.melnenix.util.json;

import com.melnenix.util.aconsole.AdminConfig;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Executes requested methods via calls to the Java reflection API. The
 * return value is purified into a JSON serializable object.
 */
public class Dispatcher implements Serializable {

	// REFLECTION CONCERNS

	private static final long serialVersionUID = -7736518901148688391L;

	/**
	 * Maps class names (or handle names) to class instances for later
	 * calls on those class instances to reflection methods.
	 */
	private transient HashMap<String, Object> trackers = new HashMap<String, Object>();

	/** Holds object handle names */
	private transient HashSet<String> objectHandles = new HashSet<String>();

	/** Rerun enabled flag. Default: false */
	private transient boolean rerunEnabled = false;

	/**
	 * Keeps track of previous query set if and when {@link #rerunEnabled}
	 * is true. Proactively set to null to prevent classes from hanging
	 * around.
	 */
	private transient Executable[] previousQuerySet = null;

	/** Pattern of the base package name (for restricting dispatch) */
	private static final Pattern packagePattern = Pattern
			.compile("com\\.melnenix\\.util\\.performance\\..*");

	/** Pattern to split up csv strings in method signatures */
	private static final Pattern csvListPattern = Pattern.compile("\\s*,\\s*");

	/** Primitive types. */
	private static final Class<?>[] primitiveTypes = { Boolean.TYPE,
			Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE, Character.TYPE,
			Byte.TYPE, Short.TYPE };

	/** Map Java primitive types to JNI signatures */
	private static final ConcurrentHashMap<String, String> jniPrimitiveSigs = new ConcurrentHashMap<String, String>();
	static {
		jniPrimitiveSigs.put("boolean", "Z");
		jniPrimitiveSigs.put("int", "I");
		jniPrimitiveSigs.put("long", "J");
		jniPrimitiveSigs.put("float", "F");
		jniPrimitiveSigs.put("double", "D");
		jniPrimitiveSigs.put("char", "C");
		jniPrimitiveSigs.put("byte", "B");
		jniPrimitiveSigs.put("short", "S");

	}

	/** Logger */
	private static final Logger log = Logger.getLogger(Dispatcher.class);

	private static transient ClassCache classCache = new ClassCache();

	// STATIC FIELDS AND INITIALIZER

	/** NULL value marker */
	public static final String NULL_VALUE = "*null*";

	/** Literal string for NULL */
	private static final String NULL_STRING = "\"NULL\"";

	/**
	 * Flag to signal early release of arrays after they've been purified
	 * (i.e. if an array is not of primitive types)
	 */
	private static final String PURIFY_EARLY_RELEASE = "json.dispatcher.purify.early.release";

	/** Actual boolean flag for property {@link #PURIFY_EARLY_RELEASE}. */
	private static final boolean purifyEarlyRelease;
	static {
		purifyEarlyRelease = AdminConfig.getInstance().getBooleanParameter(
				PURIFY_EARLY_RELEASE, true);
	}

	// DISPATCHER METHODS

	/**
	 * Main driver for {@link Dispatcher}. Given a
	 * set of method calls, their parameterized arguments and caching
	 * specs, for each method: parse the method signature and find
	 * arguments types, try to find the tracker/handle/class from
	 * {@link #trackers} based on a key derived from the method, if the
	 * tracker isn't found, instantiate a new class with a
	 * {@link Class#newInstance()} call, find the method within the class
	 * that matches the given signature fetching the {@link Method} object
	 * via {@link Class#getMethod(String, Class[])}, parse JSON string arrays
	 * into arguments on top of their types, and invoke the method
	 * given the arguments. Return the purified response in a JSON
	 * consumable response.
	 * 
	 * @param methods
	 *            - 1 to {@link String} the method signature for the required
	 *            method type. REQUIRED. Note: the lengths of methods, args,
	 *            and cacheQueriedObject must be equal.
	 * @param args
	 *            - 1 to {@link String} the serialized JSON object that
	 *            contains the arguments to the method. REQUIRED. Note: the
	 *            lengths of methods, args, and cacheQueriedObject must be
	 *            equal.
	 * @param cacheQueriedObject
	 *            - 1 to {@link Boolean} associated with each method to inform
	 *            the server to cache the tracker instance for a later call.
	 *            If this is true, the instance will be mapped to the key of
	 *            the method's class for subsequent calls to methods in the
	 *            same class. If null, caching is used for every method.
	 *            Note: the lengths of methods, args, and cacheQueriedObject
	 *            must be equal.
	 * @return a {@link Object} that is JSON serializable representation of
	 *         this method call.
	 * @throws DispatcherException
	 *             if anything were to go wrong in the process.
	 */
	public synchronized Object dispatch(final String[] methods,
			final String[] args, final boolean[] cacheQueriedObject)
			throws DispatcherException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException,
			InstantiationException, InvocationTargetException {
		
		Executable[] exes = new Executable[methods.length];
		previousQuerySet = null;

		/* Multiple calls: absolutely must iterate in order */
		for (int i = 0; i < methods.length; i++) {
			String fullMethodName = methods[i].substring(0, methods[i]
					.indexOf('('));
			int methodSeparator = fullMethodName.lastIndexOf('.');
			String className = fullMethodName.substring(0, methodSeparator);
			String methodName = fullMethodName
					.substring(methodSeparator + 1, methods[i].lastIndexOf('('));
			boolean isHandle = objectHandles.contains(className);

			if (isHandle || methodIsAllowed(methods[i])) {
				Class<?>[] argumentTypes = getArgClasses(csvListPattern.split(methods[i].substring(
						methods[i].lastIndexOf('(') + 1, methods[i]
								.lastIndexOf(')'))));
				int buffLen = args[i].length() + 2;
				char[] argArrayString = new char[buffLen];
				char[] argsArray = args[i].toCharArray();
				System
						.arraycopy(argsArray, 0, argArrayString, 1,
								argsArray.length);
				argArrayString[0] = '[';
				argArrayString[buffLen - 1] = ']';
				String[] argStringVals;
				try {
					argStringVals = (argumentTypes.length != 0) ? ArrayParser
							.parse(argArrayString) : new String[0];
				}
				catch (ArrayParser.ArrayParserException ape) {
					throw new DispatcherException(
							"Could not instantiate array for input: " + args[i],
							ape);
				}
				boolean useObjectCaching = (cacheQueriedObject == null) ? true
						: cacheQueriedObject[i];
				Object theTracker = (useObjectCaching || isHandle) ? trackers
						.get(className) : null;
				if (theTracker == null) {
					/*
					 * NOTE: This does a newInstance() call to get a new instance
					 * of the requested class.
					 */
					theTracker = classCache.getClass(className).newInstance();
					if (useObjectCaching)
						trackers.put(className, theTracker);
				}
				Method theMethod = theTracker.getClass().getMethod(methodName,
						argumentTypes);
				// arguments are built only for a method that exists, so only its own types are made
				Object[] argValues = parseArgs(argumentTypes, argStringVals);
				exes[i] = new Executable(theTracker, theMethod,
						argValues);
			} else
				exes[i] = null;
		}

		if (rerunEnabled)
			previousQuerySet = exes;
		return purify(processQuerySet(exes));
	}

	/**
	 * @see #dispatch(String[], String[], boolean[])
	 * @param methods
	 *            REQUIRED.
	 * @param args
	 *            REQUIRED.
	 * @return REQUIRED.
	 * @throws DispatcherException
	 *             REQUIRED.
	 * @throws ClassNotFoundException
	 *             REQUIRED.
	 * @throws NoSuchMethodException
	 *             REQUIRED.
	 * @throws IllegalAccessException
	 *             REQUIRED.
	 * @throws InstantiationException
	 *             REQUIRED.
	 * @throws InvocationTargetException
	 *             REQUIRED.
	 */
	public synchronized Object dispatch(final String[] methods,
			final String[] args) throws DispatcherException,
			ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InstantiationException,
			InvocationTargetException {
		return dispatch(methods, args, null);
	}

	/**
	 * @see #dispatch(String[], String[], boolean[])
	 * @param method
	 *            REQUIRED.
	 * @param args
	 *            REQUIRED.
	 * @return REQUIRED.
	 * @throws DispatcherException
	 *             REQUIRED.
	 * @throws ClassNotFoundException
	 *             REQUIRED.
	 * @throws NoSuchMethodException
	 *             REQUIRED.
	 * @throws IllegalAccessException
	 *             REQUIRED.
	 * @throws InstantiationException
	 *             REQUIRED.
	 * @throws InvocationTargetException
	 *             REQUIRED.
	 */
	public synchronized Object dispatch(final String method, final String args)
			throws DispatcherException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException,
			InstantiationException, InvocationTargetException {
		return dispatch(method, args, false);
	}

	/**
	 * @see #dispatch(String[], String[], boolean[])
	 * @param method
	 *            REQUIRED.
	 * @param args
	 *            REQUIRED.
	 * @param cacheQueriedObject
	 *            REQUIRED.
	 * @return REQUIRED.
	 * @throws DispatcherException
	 *             REQUIRED.
	 * @throws ClassNotFoundException
	 *             REQUIRED.
	 * @throws NoSuchMethodException
	 *             REQUIRED.
	 * @throws IllegalAccessException
	 *             REQUIRED.
	 * @throws InstantiationException
	 *             REQUIRED.
	 * @throws InvocationTargetException
	 *             REQUIRED.
	 */
	public synchronized Object dispatch(String method, String args,
			boolean cacheQueriedObject) throws DispatcherException,
			ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InstantiationException,
			InvocationTargetException {
		return dispatch(new String[] { method }, new String[] { args },
				new boolean[] { cacheQueriedObject });
	}

	/**
	 * Enable rerun functionality. If enabled, rerunEnabled remains
	 * true until it is turned off. At that point, previous query set is
	 * also removed for GC.
	 */
	public synchronized boolean setRerun(boolean b) {
		rerunEnabled = b;
		if (!rerunEnabled)
			previousQuerySet = null;
		return rerunEnabled;
	}

	/** Convenience method for rerunning previous dispatch call */
	public synchronized Object rerun() {
		if (rerunEnabled && previousQuerySet != null) {
			return purify(processQuerySet(previousQuerySet));
		}
		return null;
	}

	/**
	 * Invoke the execute() methods on all Executables and return an
	 * Object[] of any results.
	 */
	private static Object[] processQuerySet(Executable[] exes) {
		Object[] results = new Object[exes.length];
		final int querySetLength = exes.length;
		for (int i = 0; i < querySetLength; i++) {
			Executable toExecute = exes[i];
			Object invocationResult = null;
			if (toExecute != null) {
				try {
					invocationResult = toExecute.execute();
				}
				catch (InvocationTargetException e) {
					invocationResult = e;
				}
				catch (IllegalAccessException e) {
					invocationResult = e;
				}
			}
			results[i] = invocationResult;
		}
		return results;
	}

	/**
	 * Instantiate a new instance of the class specified, and add it to
	 * the tracking map via a key of the handle name.
	 * 
	 * @param classNames
	 *            the array of classes to instantiate instances for.
	 *            REQUIRED
	 * @param handleNames
	 *            the name of the key associated with this intance,
	 *            REQUIRED
	 * @throws ClassNotFoundException
	 *             if the class requested is not in the CLASSPATH.
	 *             REQUIRED
	 * @throws IllegalAccessException
	 *             if the constructor for this class isn't accessible at
	 *             this time. REQUIRED
	 * @throws InstantiationException
	 *             if this class is an Interface, or is perhaps abstract
	 *             or something like that. REQUIRED
	 * @throws IndexOutOfBoundsException
	 *             if the length of the handleNames and classNames arrays
	 *             don't match. REQUIRED
	 * @throws NullPointerException
	 *             if any of the arguments are null. REQUIRED
	 */
	public synchronized void createHandles(String[] classNames,
			String[] handleNames) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		synchronized (this) {
			for (int i = 0; i < classNames.length; i++) {
				if (!objectHandles.contains(handleNames[i])
						&& !trackers.keySet().contains(handleNames[i])
						&& methodIsAllowed(classNames[i])) {
					Object o = classCache.getClass(classNames[i]).newInstance();
					trackers.put(handleNames[i], o);
					objectHandles.add(handleNames[i]);
				}
			}
		}
	}

	/**
	 * Works just like {@link #createHandle(String, String, String)} but
	 * is implemented to accept multiple handles simultaneously.
	 * 
	 * @param methods
	 *            the array of method names to return object from.
	 *            REQUIRED
	 * @param args
	 *            the array of arguments to use in the method calls.
	 *            REQUIRED
	 * @param handleNames
	 *            the names of the key associated with this intance.
	 *            REQUIRED.
	 * @throws DispatcherException
	 *             if methods, args, and handlesNames are not equal in
	 *             length. REQUIRED
	 * @throws ClassNotFoundException
	 *             if the class requested is not in the CLASSPATH.
	 *             REQUIRED.
	 * @throws NoSuchMethodException
	 *             if the method is not known. REQUIRED.
	 * @throws IllegalAccessException
	 *             if the constructor for this class isn't accessible at
	 *             this time. REQUIRED.
	 * @throws InstantiationException
	 *             if this class is an Interface, or is perhaps abstract
	 *             or something like that. REQUIRED.
	 * @throws InvocationTargetException
	 *             if the most recent call in the stack returns an
	 *             exception. REQUIRED.
	 * @throws NullPointerException
	 *             if any of the arguments are null. REQUIRED.
	 */
	public synchronized void createHandles(String[] methods, String[] args,
			String[] handleNames) throws DispatcherException,
			ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InstantiationException,
			InvocationTargetException {
		if (methods.length != args.length || args.length != handleNames.length) {
			throw new DispatcherException(
					"Unequal number of methods, args, and handleNames: " + // NON-NLS
							"methods:" + Arrays.toString(methods) + // NON-NLS
							"| args:" + Arrays.toString(args) + // NON-NLS
							"| handles:" + Arrays.toString(handleNames)); // NON-NLS
		}
		{
			final int len = methods.length;
			for (int i = 0; i < len; i++)
				createHandle(methods[i], args[i], handleNames[i]);
		}
	}

	/**
	 * Add a handle to {@link #trackers}.
	 * 
	 * @param method
	 *            the method name to return object from. REQUIRED
	 * @param args
	 *            the arguments to use in the method call. REQUIRED
	 * @param handleName
	 *            the name of the key associated with this intance.
	 *            REQUIRED
	 * @throws DispatcherException
	 *             if the resulting object from method evaluation is
	 *             null. REQUIRED
	 * @throws ClassNotFoundException
	 *             if the class requested is not in the CLASSPATH.
	 *             REQUIRED
	 * @throws NoSuchMethodException
	 *             if the method is not known. REQUIRED
	 * @throws IllegalAccessException
	 *             if the constructor for this class isn't accessible at
	 *             this time. REQUIRED
	 * @throws InstantiationException
	 *             if this class is an Interface, or is perhaps abstract
	 *             or something like that. REQUIRED
	 * @throws InvocationTargetException
	 *             if the most recent call in the stack returns an
	 *             exception. REQUIRED
	 */
	public synchronized void createHandle(String method, String args,
			String handleName) throws DispatcherException,
			ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InstantiationException,
			InvocationTargetException {
		if (!objectHandles.contains(handleName)
				&& !trackers.keySet().contains(handleName)) {
			// dispatch returns one result per method; the handle is the first
			Object result = ((Object[]) dispatch(method, args))[0];
			if (result == null)
				throw new DispatcherException(
						"Evaluating " + // NON-NLS
								method + " with arguments: " + args + // NON-NLS
								" yielded null.");
			trackers.put(handleName, result);
			objectHandles.add(handleName);
		}
	}

	/**
	 * Convenience version of {@link #createHandles(String[], String[])}
	 * for a single class and handle name.
	 * 
	 * @param fullClassNameWithPackage
	 *            the full class name, including package info to
	 *            instantiate an instance of. REQUIRED
	 * @param handleName
	 *            the name of the key associated with this instance.
	 *            REQUIRED
	 * @throws ClassNotFoundException
	 *             if the class requested is not in the CLASSPATH.
	 *             REQUIRED
	 * @throws IllegalAccessException
	 *             if the constructor for this class isn't accessible at
	 *             this time. REQUIRED
	 * @throws InstantiationException
	 *             if this class is an Interface, or is perhaps abstract
	 *             or something like that. REQUIRED
	 */
	public synchronized void createHandle(String fullClassNameWithPackage,
			String handleName) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		createHandles(new String[] { fullClassNameWithPackage },
				new String[] { handleName });
	}

	/**
	 * Remove the handle associated with the given class name. This method
	 * removes the associated object from the {@link #trackers}.
	 * 
	 * @param className
	 *            the handle name assigned to the instance of the
	 *            requested class. REQUIRED.
	 * @return true if the object was removed.
	 */
	public synchronized boolean remove(String className) {
		return trackers.remove(className) != null
				| objectHandles.remove(className);
	}

	// UTILITY FUNCTIONS

	/**
	 * Cache ({@link ConcurrentHashMap}) of classes accessed via
	 * reflection, so repeated lookups avoid calls to Class.forName().
	 * Note: the key for this cache is the passed in class name.
	 */
	private static class ClassCache implements Serializable {

		private static final long serialVersionUID = 8654666390110144930L;

		/**
		 * Cached classes, held through a {@link SoftReference} so the
		 * cache may be reclaimed and rebuilt.
		 * 
		 * @see #getCache()
		 */
		private transient SoftReference<ConcurrentHashMap<String, Class<?>>> cacheRef;

		/** Property name for the prime cache flag. */
		private static final String PRIME_CACHE = "json.dispatcher.classcache.prime";

		/**
		 * Prime cache flag loaded from {@link AdminConfig}. Indicates
		 * whether the cache should be "primed" with pairs of type-wrapper
		 * key mappings to their classes.
		 * <p>
		 * Key properties in this list is as follows:
		 * <li><b>json.dispatcher.classcache.prime</b> (boolean) : prime
		 * the cache with the default mapping or not.</li>
		 * <li><b>json.dispatcher.classcache.reprime.on.clear</b> (boolean) :
		 * re-prime the cache on clearance (or cache loss) or not.</li>
		 * <li><b>json.dispatcher.classcache.defaultEntries</b> (comma-sep
		 * string) : Comma-separated string of
		 * <code>key=java.lang.String</code> pairs.</li>
		 */
		private static final boolean primeCache;

		/**
		 * Property name for cache re-priming on clearance (or cache loss).
		 * Re-priming only happens when {@link #primeCache} is also set.
		 */
		private static final String REPRIME_CACHE = "json.dispatcher.classcache.reprime.on.clear";
		/**
		 * Reprime cache flag loaded from {@link AdminConfig}.
		 */
		private static final boolean reprimeCache;

		/** Property name for default entries for primed cache */
		private static final String DEFAULT_ENTRIES = "json.dispatcher.classcache.defaultEntries";
		/**
		 * Default class mapping. Comma-separated, overridable through
		 * {@link com.melnenix.util.aconsole.AdminConfig}.
		 */
		private static final String DEFAULT_CLASS_MAPPING = "Boolean = java.lang.Boolean, "
				+ "Integer = java.lang.Integer, "
				+ "Long = java.lang.Long, "
				+ "Float = java.lang.Float, "
				+ "Double = java.lang.Double, "
				+ "Character = java.lang.Character, "
				+ "Byte = java.lang.Byte, "
				+ "Short = java.lang.Short, "
				+ "boolean, int, long, float, double, char, byte, short, "
				+ "String = java.lang.String";
		/** Default class mapping (actual String array loaded from config) */
		private static final String[] defaultClassMapping;
		static {
			AdminConfig config = AdminConfig.getInstance();
			primeCache = config.getBooleanParameter(PRIME_CACHE, false);
			reprimeCache = config.getBooleanParameter(REPRIME_CACHE, false);
			defaultClassMapping = config.getStringListParameter(
					DEFAULT_ENTRIES, csvListPattern
							.split(DEFAULT_CLASS_MAPPING));
		}

		/**
		 * Constructor. <li>Create a new {@link ConcurrentHashMap}. <li>
		 * Initialize {@link #cacheRef}, priming the cache if configured.
		 */
		public ClassCache() {
			ConcurrentHashMap<String, Class<?>> theCache = new ConcurrentHashMap<String, Class<?>>();
			cacheRef = new SoftReference<ConcurrentHashMap<String, Class<?>>>(
					theCache);
			if (primeCache)
				prime(theCache);
		}

		/** Add a class mapping to the classCache */
		public void addClass(String classNameKey, Class<?> theClass) {
			ConcurrentHashMap<String, Class<?>> theCache = getCache();
			theCache.put(classNameKey, theClass);
		}

		/**
		 * Retrieve class represented by the key
		 * <code>className</code>. The actual class instance is either retrieved 
		 * from the cache or found via Class.forName(). "API" method.
		 *
		 * @param className 
		 * 		the key class' name.  REQUIRED.
		 * @return
		 *      the actual {@link java.lang.Class} instance for the key associated
		 *      with <code>className</code>.
		 * @throws ClassNotFoundException
		 *      if this class does not exist in the JVM. REQUIRED.
		 */
		public Class<?> getClass(String className) throws ClassNotFoundException {
			Class<?> theClass = null;
			ConcurrentHashMap<String, Class<?>> theCache = getCache();
			theClass = theCache.get(className);
			if (theClass == null) {
				theClass = Class.forName(className);
				theCache.put(className, theClass);
			}
			return theClass;
		}

		/**
		 * Get the cache referenced by <code>cacheRef</code>, or create a
		 * new cache if it was reclaimed and re-prime it accordingly
		 * (see {@link #prime(ConcurrentHashMap)}).
		 * @return
		 *      the valid cache referenced by <code>cacheRef</code>.
		 */
		private ConcurrentHashMap<String, Class<?>> getCache() {
			ConcurrentHashMap<String, Class<?>> theCache = cacheRef != null ? cacheRef
					.get()
					: null;
			if (theCache == null) {
				theCache = new ConcurrentHashMap<String, Class<?>>();
				cacheRef = new SoftReference<ConcurrentHashMap<String, Class<?>>>(
						theCache);
				if (primeCache && reprimeCache)
					prime(theCache);
			}
			return theCache;
		}

		/**
		 * Prime the cache with a default set of commonly used classes.
		 *
		 * @param theCache new, empty cache
		 */
		private static void prime(ConcurrentHashMap<String, Class<?>> theCache) {
			synchronized (ClassCache.class) {
				for (int i = 0; i < defaultClassMapping.length; i++) {
					String[] keyClass = defaultClassMapping[i].split("=");
					try {
						if (keyClass.length >= 1) {
							Class<?> primitiveType = getPrimitiveClass(keyClass[0].trim());
							theCache.put(keyClass[0].trim(), primitiveType != null ? primitiveType
									: Class.forName(keyClass[1].trim()));
						}
					}
					catch (ArrayIndexOutOfBoundsException e) {
						log.warn("Unable to preload class " // NON-NLS
								+ keyClass[0]
								+ ".  Class mapping missing.  Error was " // NON-NLS
								+ e.getMessage());
					}
					catch (Exception e) {
						log.warn("Unable to preload mapping " // NON-NLS
								+ keyClass[0] + "=" + keyClass[1]
								+ ".  Error was " + e); // NON-NLS
					}
				}
			}
		}
	}

	/** Primitive serial array parser. */
	private static class ArrayParser implements Serializable {

		private static final long serialVersionUID = -8819080019758138806L;

		/**
		 * Convenience method for parsing a String that represents either
		 * a single item or an array of items. This String is wrapped with
		 * [] if it's a single item, or items are comma separated within
		 * []. These arrays may be nested to arbitrary depth.
		 * 
		 * @see #parse(char[])
		 * @throws ArrayParserException
		 *             if input is not parsable
		 * @throws NullPointerException
		 *             if s is null
		 * @param s
		 *            the String containing the array mark-up or single
		 *            item. REQUIRED
		 * @returns the array of String[] tokens.
		 */
		public static String[] parse(String s) throws ArrayParserException {
			return parse(s.toCharArray());
		}

		/**
		 * The algorithm here is fairly simple - starting with leading [,
		 * start reading in characters, keeping track of nesting level and
		 * marks to the beginning and end of the token. When a lower
		 * nesting level occurs than is currently in effect, reset the
		 * token marker to that position and keep reading. At the end,
		 * return the array of tokens.
		 * 
		 * @throws ArrayParserException
		 *             if input is not parsable
		 * @throws NullPointerException
		 *             if s is null
		 * @param s
		 *            the tokenized String. Must contain a prefix [ and a
		 *            suffix ], or be the null marker.
		 * @return the parsed token array, or null for the null marker
		 */
		public static String[] parse(char[] s) throws ArrayParserException {
			// Check for null
			if (isNullMarker(s))
				return null;

			Vector<String> components = new Vector<String>();
			int bufferLen = 0;
			int bufferStart = 0;
			int nesting = 0;

			if (!(s.length >= 2 && s[0] == '[')) {
				throw new ArrayParserException("Input is not an Array: "
						+ new String(s));
			}

			for (int i = 0; i < s.length; i++) {
				char thisChar = s[i];
				switch (thisChar) {
				case '[': // Increase nesting level
					nesting++;
					if (nesting > 1) // If this is an inner token, advance the
										// buffer counter
						bufferLen++;
					else {
						// Otherwise reset the markers to the next element
						bufferStart = i + 1;
						bufferLen = 0;
					}
					break;

				case '"': // Indicates the start of a String literal
				case '\'':
					int[] index_buffLen = parseStringLiteral(s, i, bufferLen);
					i = index_buffLen[0];
					bufferLen = index_buffLen[1];
					break;

				case ',': // Add token to list and readvance
					if (nesting > 1)
						bufferLen++;
					else {
						components.add(new String(s, bufferStart, bufferLen)
								.trim());
						bufferStart = i + 1;
						bufferLen = 0;
					}
					break;

				case ']':
					nesting--;
					if (nesting == 0) {
						components.add(new String(s, bufferStart, bufferLen)
								.trim());
						bufferLen = 0;
					} else
						bufferLen++;
					break;

				default:
					bufferLen++;
					break;
				}
				if (nesting < 0)
					throw new ArrayParserException(
							"Incorrect nesting of arrays:\n" + new String(s));
			}

			if (nesting != 0)
				throw new ArrayParserException(
						"Mismatched brackets in array:\n" + new String(s));

			return components.toArray(new String[components.size()]);
		}

		/** Helper method for parsing a String literal. */
		private static int[] parseStringLiteral(char theArray[], int startAt,
				int bufferLen) throws ArrayParserException {
			int idx = startAt;
			char delim = theArray[startAt];

			try {
				// Order here is very important:
				// idx is a pointer and starts at the opening delimiter
				// bufferLen will increase on each successful "advance"
				bufferLen++;
				idx++;
				while (theArray[idx] != delim) {
					bufferLen++;
					idx++;
				}
				bufferLen++;

			}
			catch (IndexOutOfBoundsException e) {
				throw new ArrayParserException(
						"Error parsing String literal with delimiter: " + delim // NON-NLS
								+ ".\nParsing starts at: " + // NON-NLS
								(new String(theArray, startAt, theArray.length
										- startAt)), e);
			}
			return new int[] { idx, bufferLen };
		}

		/** Checked exception extension of {@link Exception}. */
		private static class ArrayParserException extends Exception {

			private static final long serialVersionUID = -7313369676967964636L;

			/**
			 * Constructor
			 * 
			 * @param s
			 *            the message associated with this exception.
			 *            REQUIRED.
			 */
			ArrayParserException(String s) {
				this(s, null);
			}

			ArrayParserException(String s, Throwable t) {
				super("ArrayParserException: " + s, t); // NON-NLS
			}

		}

		/** Marker for null character array. */
		private static final char nullMarker[] = NULL_VALUE.toCharArray();

		/**
		 * Implicit null marker: if input is a character array equal to
		 * {@link Dispatcher#NULL_VALUE}, then convert it to null.
		 */
		private static boolean isNullMarker(char input[]) {
			if (nullMarker.length == input.length) {
				boolean isNull = true;
				for (int i = 0; i < input.length && isNull; i++)
					isNull = (input[i] == nullMarker[i]);
				return isNull;
			}
			return false;
		}
	}

	/**
	 * Container for executable. Enclose {@link Method} calls here to
	 * defer execution through the {@link Executable#execute()} method.
	 */
	private static class Executable implements Serializable {

		private static final long serialVersionUID = 8668825863218281541L;

		/**
		 * Instance for this tracker.
		 */
		transient Object o;

		/**
		 * Method for this tracker.
		 */
		transient Method m;

		/**
		 * Arguments for this method invocation.
		 */
		transient Object[] args;

		/**
		 * Constructor.
		 * 
		 * @param o
		 *            the instance of the tracked class. REQUIRED
		 * @param m
		 *            the method comprised of the method signature used to
		 *            make this call. REQUIRED
		 * @param args
		 *            the arguments to pass to this method invocation.
		 *            REQUIRED
		 */
		public Executable(Object o, Method m, Object[] args) {
			this.o = o;
			this.m = m;
			this.args = args;
		}

		public Object execute() throws InvocationTargetException,
				IllegalAccessException {
			return m.invoke(o, args);
		}

	}

	/**
	 * Semantic exception for this class.
	 * 
	 */
	protected static class DispatcherException extends Exception {

		private static final long serialVersionUID = -69028357904036109L;

		/**
		 * Constructor.
		 * 
		 * @param s
		 *            the String reason for this exception. REQUIRED
		 */
		DispatcherException(String s) {
			this(s, null);
		}

		DispatcherException(String s, Throwable t) {
			super("Dispatcher Exception: " + s, t); // NON-NLS
		}
	}

	/**
	 * Get the array of arguments of type {@link Class} given array of
	 * argument type names. This method calls Class.forName in the
	 * process, or finds class info at cache key <code>className</code>.
	 * 
	 * @param args
	 *            the String[] of canonical class names for argument
	 *            types, like java.lang.String.class . REQUIRED
	 * @return the Class[] associated with the argument classes.
	 *         REQUIRED
	 * @throws ClassNotFoundException
	 *             if the argument is not in the CLASSPATH.
	 */
	private static Class<?>[] getArgClasses(final String[] args)
			throws ClassNotFoundException {

		if (args == null || args.length == 0
				|| (args.length == 1 && "".equals(args[0]))) {
			return new Class[0];
		}

		Class<?>[] theClasses = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			Class<?> cachedClass = null;
			try {
				cachedClass = classCache.getClass(args[i]);
			}
			catch (ClassNotFoundException cnfe) {
				// fall through to component lookup below
			}
			if (cachedClass != null) {
				theClasses[i] = cachedClass;
				continue;
			}
			String classComponent = args[i];
			boolean isArrayClass = false;
			if (classComponent.indexOf('[') > 0) {
				isArrayClass = true;
				classComponent = classComponent.substring(0, classComponent
						.indexOf('['));
			}
			// check for primitive classes
			Class<?> primitiveClass = getPrimitiveClass(classComponent);
			boolean isPrimitiveClass = (primitiveClass != null);
			// load the class
			try {
				theClasses[i] = (isPrimitiveClass) ? primitiveClass : classCache.getClass(classComponent);
			}
			catch (ClassNotFoundException cnfe) {
				theClasses[i] = classCache.getClass("java.lang." + classComponent); // NON-NLS
			}
			// Add extraction information
			if (isArrayClass) {
				String className = theClasses[i].toString();
				className = className.startsWith("class ") ? className
						.substring(className.indexOf(' ') + 1, className
								.length()) : className;
				final char[] arrayPart = args[i]
						.substring(args[i].indexOf('[')).toCharArray();
				StringBuilder arraySignature = new StringBuilder(
						className.length() + 2 + arrayPart.length / 2);
				for (int x = 0; x < arrayPart.length; x++) {
					arraySignature = (arrayPart[x] == '[') ? arraySignature
							.append('[') : arraySignature;
				}
				// Primitive component types use their one-letter JNI
				// signature, object types use the "L<name>;" form
				if (isPrimitiveClass)
					arraySignature.append(jniPrimitiveSigs.get(className));
				else
					arraySignature.append("L").append(className).append(";"); // NON-NLS
				theClasses[i] = Class.forName(arraySignature.toString());
			}

			classCache.addClass(args[i], theClasses[i]);
		}

		return theClasses;
	}

	/** Get primitive class from type String. */
	private static Class<?> getPrimitiveClass(String s) {
		for (int i = 0; i < Dispatcher.primitiveTypes.length; i++) {
			if (Dispatcher.primitiveTypes[i].getName().equals(s))
				return Dispatcher.primitiveTypes[i];
		}
		return null;
	}

	/**
	 * Parse the argument array given the argument type array.
	 * 
	 * @param types
	 *            the type of each argument. REQUIRED
	 * @param args
	 *            the String array of args. REQUIRED
	 * @return the array of actual parsed objects for each corresponding
	 *         type in the types array. REQUIRED
	 * @throws IllegalAccessException
	 *             if there is an illegal attempt to evaluate an argument
	 *             type, or the constructor of an array of arguments is
	 *             innaccesible
	 * @throws NoSuchMethodException
	 *             if the method requested is not a valid method of this
	 *             object. REQUIRED
	 * @throws NullPointerException
	 *             if the length of the array of arguments (args) and the
	 *             array of corresponding argument types (types) is
	 *             mismatched. REQUIRED
	 * @throws InstantiationException
	 *             if the instantiation goes awry. REQUIRED.
	 * @throws InvocationTargetException
	 *             if errors occur during resolution of the method
	 *             parameters to the Constructor contained on a given
	 *             array according to types[i]. REQUIRED
	 */
	private static Object[] parseArgs(Class<?>[] types, String[] args)
			throws DispatcherException, NoSuchMethodException,
			IllegalAccessException, InstantiationException,
			InvocationTargetException {
		Object result = parseArgsHelper(types, args, null);
		if (result != null) {
			if (!(result instanceof Object[])) {
				result = new Object[] { result };
			}
			return (Object[]) result;
		}
		return null;
	}

	/**
	 * Helper method for parseArgs(). Parse the argument array given the
	 * argument type array.
	 * 
	 * @param types
	 *            the type of each argument. REQUIRED
	 * @param args
	 *            the String array of args. REQUIRED
	 * @return the array of actual parsed objects for each corresponding
	 *         type in the types array. REQUIRED
	 * @throws IllegalAccessException
	 *             if there is an illegal attempt to evaluate an argument
	 *             type, or the constructor of an array of arguments is
	 *             innaccesible
	 * @throws NoSuchMethodException
	 *             if the method requested is not a valid method of this
	 *             object. REQUIRED
	 * @throws NullPointerException
	 *             if the length of the array of arguments (args) and the
	 *             array of corresponding argument types (types) is
	 *             mismatched. REQUIRED
	 * @throws InstantiationException
	 *             if the instantiation goes awry. REQUIRED.
	 * @throws InvocationTargetException
	 *             if errors occur during resolution of the method
	 *             parameters to the Constructor contained on a given
	 *             array according to types[i]. REQUIRED
	 */
	private static Object parseArgsHelper(Class<?>[] types,
			String[] args, Object returnArray) throws DispatcherException,
			NoSuchMethodException, IllegalAccessException,
			InstantiationException, InvocationTargetException {
		if (args.length != types.length)
			throw new NullPointerException("args.length != types.length"); // NON-NLS
		Class<?> parsedType;
		// an empty array argument stays the empty array it was given
		Object parsedArgs = returnArray;

		if (args.length > 0) {
			if (returnArray != null) {
				parsedArgs = (Array.getLength(returnArray) == args.length) ? returnArray
						: Array.newInstance(returnArray.getClass()
								.getComponentType(), args.length);
			} else {

				parsedArgs = new Object[args.length];
			}
		}
		for (int i = 0; i < args.length; i++) {

			/* Check to see if we need to deal with an array */
			if (types[i].isArray()) {
				Class<?> componentClass = types[i].getComponentType();
				String[] theArray;
				try {
					theArray = ArrayParser.parse(args[i]);
					// "[]" is an empty array, not one empty element
					if (theArray != null && theArray.length == 1 && theArray[0].length() == 0)
						theArray = new String[0];
				}
				catch (ArrayParser.ArrayParserException ape) {
					throw new DispatcherException(
							"Could not instantiate array for input: " + // NON-NLS
									args[i], ape);
				}
				if (theArray != null) {
					Object newArray;
					Class<?>[] theClasses = new Class[theArray.length];
					for (int x = 0; x < theArray.length; x++)
						theClasses[x] = componentClass;
					newArray = Array.newInstance(componentClass,
							theClasses.length);
					Array.set(parsedArgs, i, parseArgsHelper(theClasses,
							theArray, newArray));
				} else
					Array.set(parsedArgs, i, null);
			}
			else {
				parsedType = types[i];
				Object parsedPrimitive = parseAndWrapPrimitive(parsedType,
						args[i]);
				if (parsedPrimitive != null)
					Array.set(parsedArgs, i, parsedPrimitive);
				else {
					if (args[i] == null || "null".equalsIgnoreCase(args[i])) { // NON-NLS
						Array.set(parsedArgs, i, null);
					} else {
						String theArgument = NULL_VALUE.equals(args[i]) ? null
								: args[i];
						// a quoted literal ('x' or "x", "NULL" too) is passed without its quotes
						if (theArgument != null && theArgument.length() > 1
								&& (theArgument.charAt(0) == '"' || theArgument.charAt(0) == '\'')
								&& theArgument.endsWith(theArgument.substring(0, 1)))
							theArgument = theArgument.substring(1, theArgument.length() - 1);

						Constructor<?> c = parsedType
								.getConstructor(String.class);
						Array.set(parsedArgs, i, c.newInstance(theArgument));
					}
				}
			}
		}

		return parsedArgs;
	}

	/**
	 * Given a class and its flattened, String representation, parse and
	 * wrap as the appropriate object.
	 * 
	 * @param parsedType
	 *            the primitive type and wrapper class. REQUIRED.
	 * @param input
	 *            the flattened (String) representation. REQUIRED.
	 * @return the parsed Object, or null if the class is not primitive.
	 * @throws NullPointerException
	 *             if parsedType is primitive but input is null or "null".
	 */
	private static Object parseAndWrapPrimitive(Class<?> parsedType, String input) {
		if (parsedType.isPrimitive()) {
			if (input != null && !"null".equalsIgnoreCase(input)) {
				if (Boolean.TYPE.equals(parsedType))
					return Boolean.valueOf(input);
				else if (Integer.TYPE.equals(parsedType))
					return new Integer(input);
				else if (Long.TYPE.equals(parsedType))
					return new Long(input);
				else if (Float.TYPE.equals(parsedType))
					return new Float(input);
				else if (Double.TYPE.equals(parsedType))
					return new Double(input);
				else if (Character.TYPE.equals(parsedType))
					return input.charAt(0);
				else if (Byte.TYPE.equals(parsedType))
					return new Byte(input);
				else if (Short.TYPE.equals(parsedType))
					return new Short(input);
			} else
				throw new NullPointerException(((input != null) ? "Attempt to convert String '" + input + "' to a primitive." : "Attempt to wrap null as a primitive."));
		}
		return null;
	}

	/**
	 * Check if it's ok to allow the call. Are we still within the base
	 * package directory?
	 * 
	 * @param methodName
	 *            the method or class name to check. REQUIRED.
	 * @return <li>true if ok to allow call. <li>false otherwise. REQUIRED.
	 */
	private boolean methodIsAllowed(String methodName) {
		return (methodName != null) ? packagePattern.matcher(methodName)
				.matches() : false;
	}

	/**
	 * Convert a result into a JSON consumable form: arrays become
	 * Object[] (optionally releasing the source elements) and NaN
	 * floating point values become the String "NaN".
	 */
	private Object purify(Object r) {
		if (r == null)
			return null;
		Class<?> rClass = r.getClass();
		if (rClass.isArray()) {
			boolean doRelease = purifyEarlyRelease && !rClass.getComponentType().isPrimitive();
			int len = Array.getLength(r);
			Object[] objs = new Object[len];
			for (int i = 0; i < len; i++) {
				objs[i] = purify(Array.get(r, i));
				if (doRelease)
					Array.set(r, i, null);
			}
			return objs;
		} else if ((r instanceof Number)
				&& (((r instanceof Float) || Float.TYPE.equals(rClass)) && ((Float) r)
						.isNaN()
						|| ((r instanceof Double) || Double.TYPE.equals(rClass))
						&& ((Double) r).isNaN())) {
			return "NaN"; // NON-NLS
		} else
			return r;
	}

	// CUSTOM SERIALIZATION CONCERNS

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Intentionally blank
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		trackers = new HashMap<String, Object>();
		objectHandles = new HashSet<String>();
		rerunEnabled = false;
		previousQuerySet = null;

		// Reuse the shared class cache if it already exists
		classCache = (classCache != null) ? classCache : new ClassCache();
	}

}
