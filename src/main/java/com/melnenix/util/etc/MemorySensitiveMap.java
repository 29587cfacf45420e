package com.melnenix.util.etc;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * In the case of running an application with limited memory availability
 * and a large job queue or workflow system where you would like to keep
 * the majority of the job's information persisted. This might be the case for
 * a workflow system that creates requests for approval for users to see.
 * The wrapped {@link Map} is held through a {@link WeakReference} or {@link SoftReference}
 * and persisted to a backing file, so it can be reloaded after the garbage collector
 * clears it. You have the option to clear the in memory instance of the {@link Map}
 * by calling {@link #clearMem()} manually.
 */
public class MemorySensitiveMap<K, V> implements Map<K, V>
{
	/**
	 * Null until first access. The collector may clear the referent at any time, and getMap then
	 * rebuilds the map from the backing file.
	 */
	private Reference<? extends Map<K, V>> theRef;

	/**
	 * Must have a public no-arg constructor, since instances are made with newInstance().
	 */
	private Class<? extends Map> theMapClass;
	private boolean isWeak;
	private boolean isPersistent;
	private File backingFile;

	private static final String EXTENSION = ".msm";
	private static final String DEFAULT_PREFIX = "MemorySensitiveMap";

	private boolean isValid = true;

	// when the backing file has too many entries that are overriden or removed
	// then disk space is being wasted, so we want to be able to have the backing file compacted
	private static final int DEFAULT_JUNK_LIMIT = 1000;
	private static final double DEFAULT_COMPACT_THRESH = 0.25;

	/**
	 * Counts file records superseded by later ones, meaning overwritten values and removed keys.
	 */
	private int junkCount = 0;
	private int junkLimit = DEFAULT_JUNK_LIMIT;

	/**
	 * Counts records in the file, counting each key in a removal record as one.
	 */
	private int fileEntries = 0;
	private double compactThresh = DEFAULT_COMPACT_THRESH; // only 25% of file can be junk

	private boolean doRecover = false;
	private boolean autoRecover = false;

	private boolean isRecovered = false;
	private boolean isRecovering = false;

	private final static Logger _log;

	static {
		_log = Logger.getLogger(MemorySensitiveMap.class);
	}

	// specify all the parameters
	public MemorySensitiveMap(Class<? extends Map> mapClass, boolean useWeakRef, boolean persistent, String file, int limit, double thresh, boolean autoRecover)
	{
		this.theMapClass = mapClass;
		this.isWeak = useWeakRef;
		this.isPersistent = persistent;
		// A negative limit turns off the count limit, leaving only the ratio rule in needsRebuild.
		this.junkLimit = limit;
		// Values of 1.0 or more fall back to 0.25. A threshold of 0 rebuilds on every junk record.
		this.compactThresh = thresh < 1.0 ? thresh : DEFAULT_COMPACT_THRESH;

		if (MemorySensitiveMap.class.equals(mapClass)) {
			fatalError("Can not create a MemorySensitiveMap using another MemorySensitiveMap", null);
		}

		try {
			// A persistent map uses exactly file + ".msm", so its contents reload on later runs.
			// Otherwise a new temp file is used and deleted when the JVM exits.
			this.backingFile = isPersistent ? new File(file + EXTENSION) : File.createTempFile(file, EXTENSION);
		}
		catch (IOException ioe) {
			fatalError("Unable to create backing File, " + file + EXTENSION, ioe);
		}

		if (!isPersistent) {
			this.backingFile.deleteOnExit();
		}

		this.doRecover = autoRecover;
		this.autoRecover = autoRecover;
	}

	public MemorySensitiveMap(Class<? extends Map> mapClass, boolean useWeakRef, boolean persistent, String file, boolean autoRecover)
	{
		this(mapClass, useWeakRef, persistent, file, DEFAULT_JUNK_LIMIT, DEFAULT_COMPACT_THRESH, autoRecover);
	}

	// default parameters
	public MemorySensitiveMap(Class<? extends Map> mapClass)
	{
		this(mapClass, true, false, DEFAULT_PREFIX, DEFAULT_JUNK_LIMIT, DEFAULT_COMPACT_THRESH, false);
	}

	/**
	 * Creates a new instance of the nested {@link Map} specified by
	 * {@link #theMapClass} if the reference has been cleared by
	 * the garbage collector.
	 *
	 */
	private Map<K, V> getMap()
	{
		synchronized (this) {
			if (!isValid) {
				invalidateMap("Attempt to access an invalid MemorySensitiveMap.");
			}

			Map<K, V> theMap = null;
			// The local theMap holds the map strongly, so the collector cannot clear it while it
			// is being loaded.
			if (theRef == null || (theMap = theRef.get()) == null) {
				try {
					// a public no-arg constructor is required of
					// the base type, we can't/don't try to guess
					// what params to pass to a constructor
					theMap = theMapClass.newInstance();
				}
				catch (Exception e) {
					invalidateMap("Could not instantiate Map for MemorySensitiveMap. Class: " + theMapClass.toString(), e);
				}

				// hold the map through a weak or soft reference so it can be reclaimed
				theRef = isWeak ? new WeakReference<Map<K, V>>(theMap) : new SoftReference<Map<K, V>>(theMap);

				loadMap(theMap);
			}

			return theMap;
		}
	}

	public void enableRecovery(boolean recover)
	{
		synchronized (this) {
			doRecover = recover;
			// Turning recovery off also marks the map invalid, so every later access throws
			// through getMap.
			isValid = recover; // if not recovering, mark as invalid
							   // otherwise assume valid state
		}
	}

	public void enableAutoRecovery(boolean recover)
	{
		synchronized (this) {
			doRecover = recover;
			autoRecover = recover;
			isValid = recover; // if not recovering, mark as invalid
							   // otherwise assume valid state
		}
	}

	public boolean isRecoveryEnabled()
	{
		return doRecover || autoRecover;
	}

	public boolean isRecovered()
	{
		return isRecovered;
	}

    // IF there's a bad read from the input stream then treat the backing file
    // as corrupt.  Do a "best effort" recover (clearing reference and rebuilding
    // backing file).
	private void recoverMap(){
        _log.warn("A problem with your Map requires it to be recovered.  File " + backingFile.getName() + " may be corrupt.");

        isRecovering = true;
		// Clearing the reference makes getMap build and load a fresh map. isRecovering turns both
		// the validity check and load errors into no-ops, so the new map holds the records read
		// before the failure.
		theRef.clear(); // clear the reference since this is a bad state
		theRef = null; // mark it as null since the reference itself is now EOL
		// With isRecovering set, the old file is renamed aside instead of deleted, then replaced
		// by the recovered entries.
		rebuildBackingFile(getMap());
		isRecovering = false;
		// Only doRecover is reset. With autoRecover still on, later failures recover again.
		doRecover = false; // only recover once
		isRecovered = true; // mark as recovered
		isValid = true; // mark as valid again
	}

	/**
	 * Load all serialized (key, value) pairs into a {@link Map}.
	 *
	 * @param theMap The Map that'll be used.
	 */
	private void loadMap(Map<K, V> theMap)
	{
		synchronized (this) {
			// The counters are recomputed from the file contents on every load.
			fileEntries = 0;
			junkCount = 0;
			String errorMsg = null;
			Throwable errorException = null;

			if (backingFile.exists()) {
				AppendableObjectReader input = null;
				try
				{
					input = new AppendableObjectReader(backingFile);

					K key = null;
					// The file holds key and value records in pairs, with a RemovalRecord standing
					// alone. A null return marks end of file, so a stored null key also stops
					// loading there.
					while ((key = (K) input.readObject()) != null) {
						if (key instanceof RemovalRecord) {
							// if the next readObject() is a RemovalRecord, then all the contained keys should
							// be removed so skip reading any more input (no key, no value)
							RemovalRecord record = (RemovalRecord) key;

							int numKeysToRemove = record.keys.size();
							fileEntries += numKeysToRemove;
							// one removal record == count as junk the number of keys it represents
							junkCount += numKeysToRemove;
							Iterator<Object> removedKeys = record.keys.iterator();
							while (removedKeys.hasNext()) {
								theMap.remove(removedKeys.next());
							}
						}
						else {
							// only increment file entry count if this is a normal key, value pair
							fileEntries++;
							V value = (V) input.readObject();
							// A later record for the same key makes the earlier one junk.
							if (theMap.containsKey(key)) {
								// the file contained duplicate values so it could potentially be wasting space
								junkCount++;
							}
							theMap.put(key, value);
						}
					}
				}
				catch (IOException ioe) {
					errorException = ioe;
					errorMsg = "IOException while loading Map.";
				}
				catch (ClassNotFoundException cnfe) {
					errorException = cnfe;
					errorMsg = "ClassNotFoundException while loading Map.";
				}
				finally {
					closeStream(input);

					// Handled after the reader is closed, so recovery can rename the file.
					if (errorMsg != null) {
						// this method will "recover" the Map if autoRecover is enabled
						invalidateMap(errorMsg, errorException);
					}
				}
			}

			if (needsRebuild()) {
				rebuildBackingFile(theMap);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void clear()
	{
		synchronized (this) {
			if (theRef != null) {
				// Call clear on the referenced Map because clearing
				// the reference might not actually GC the Map.
				Map<?, ?> m = theRef.get();
				// if the object is already cleared then we don't
				// need to bother with clearing it
				if (m != null) {
					m.clear();
				}

				// Afterwards the map is empty in memory and on disk, so the next access starts
				// empty.
				theRef.clear();
			}

			if (backingFile.exists() && !backingFile.delete()) {
				fatalError("Fatal error while clearing map.", new IOException("Could not delete backing file " + backingFile.getAbsolutePath()));
			}

			fileEntries = 0;
			junkCount = 0;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean containsKey(Object key)
	{
		// Each read may reload the whole map from the backing file if the collector cleared it.
		return getMap().containsKey(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean containsValue(Object value)
	{
		return getMap().containsValue(value);
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<Map.Entry<K, V>> entrySet()
	{
		// The returned views belong to the wrapped map. Changes made through them are not written
		// to the backing file.
		return getMap().entrySet();
	}

	/**
	 * {@inheritDoc}
	 */
	public V get(Object key)
	{
		return getMap().get(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEmpty()
	{
		return getMap().isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<K> keySet()
	{
		return getMap().keySet();
	}

	/**
	 * {@inheritDoc}
	 */
	public V put(K key, V value)
	{
		synchronized (this) {
			Map<K, V> m = getMap();
			V oldMapping = m.get(key);

			// Wrapping one entry reuses the persisting path in putHelper. A capacity of 2 with
			// load factor 1.0 holds it without resizing.
			HashMap<K, V> tmp = new HashMap<K, V>(2, 1.0f);
			tmp.put(key, value);

			putHelper(tmp);
			return oldMapping;
		}
	}

	private synchronized void putHelper(Map<? extends K, ? extends V> newEntries)
	{
		Map<K, V> m = getMap();

		AppendableObjectWriter out = null;
		Iterator<? extends K> keys = newEntries.keySet().iterator();
		try
		{
			while (keys.hasNext()) {
				K key = keys.next();
				V value = newEntries.get(key);

				if (m.containsKey(key)) {
					V oldValue = m.get(key);

					// An unchanged value writes no record and adds no junk.
					if ((value == null && oldValue == null) || (value != null && value.equals(oldValue))) {
						// same value doesn't need to be written again
						continue;
					}

					junkCount++;
				}

				m.put(key, value);
				// The writer opens only once something has changed, and one handle appends all the
				// entries.
				out = out == null ? new AppendableObjectWriter(backingFile) : out;
				writeToBackingFile(key, value, out);
			}
		}
		catch (IOException ioe) {
			invalidateMap("Exception while persisting map state.", ioe);
		}
		finally {
			closeStream(out);
		}

		if (needsRebuild() || !backingFile.exists()) {
			rebuildBackingFile(m);
		}
	}

	private void rebuildBackingFile(Map<K, V> m)
	{
		AppendableObjectWriter out = null;
			
		try {
			synchronized(this) {
				// if the file exists we will write over
				// if possible
				if (backingFile.exists()) {
					// During recovery the old file is kept under a new name in its own folder
					// rather than deleted.
					if (isRecovering) {
						File newFile = new File(backingFile.getParentFile(), "RECOVERED_" + System.currentTimeMillis() + "_" + backingFile.getName());
						if (!backingFile.renameTo(newFile)) {
							throw new IOException("Unable to rename backing file to " + newFile.getName());
						}
					}
					else if (!backingFile.delete()) {
						throw new IOException("Unable to delete backing file " + backingFile.getName());
					}

					if (!backingFile.createNewFile()) {
						throw new IOException("Unable to create new backing file " + backingFile.getName());
					}
				}
	
				Iterator<K> keys = m.keySet().iterator();
	
				// don't bother trying to write if there are no entries
				if (!keys.hasNext()) {
					// nothing to do so just return
					return;
				}
	
				out = new AppendableObjectWriter(backingFile);
				while (keys.hasNext()) {
					Object key = keys.next();
					writeToBackingFile(key, m.get(key), out);
				}
	
				// After the rewrite the file holds one record per entry and no junk.
				this.fileEntries = m.size();
				this.junkCount = 0;
			}
		}
		catch (IOException ioe)
		{
			fatalError("Unable to (re)build backing file.", ioe);
			return;
		}
		finally
		{
			closeStream(out);
		}
	}

	public void rebuildBackingFile()
	{
		synchronized (this) {
			Map<K, V> m = getMap();
            rebuildBackingFile(m);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void putAll(Map<? extends K, ? extends V> t)
	{
		synchronized (this) {
			putHelper(t);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public V remove(Object key)
	{
		synchronized (this) {
			Map<K, V> m = getMap();
			V priorMapping = null;
			if (m.containsKey(key)) {
				priorMapping = m.get(key);
				// The explicit array selects the varargs overload. The repeated key is skipped
				// because it is already gone after the first.
				remove(new Object[] {key, key});
			}

			return priorMapping;
		}
	}

	public void remove(Object... keys)
	{
		synchronized (this) {
			Map<K, V> m = getMap();

			AppendableObjectWriter out = null;
			HashSet<Object> removedKeys = null;

			try {
				for (int i = 0; i < keys.length; ++i) {
					Object key = keys[i];
					// Absent keys are ignored. If none are present, nothing is written.
					if (m.containsKey(key)) {
						removedKeys = removedKeys == null ? new HashSet<Object>() : removedKeys;
						removedKeys.add(key);
						m.remove(key);
					}
				}

				if (removedKeys != null) {
					out = new AppendableObjectWriter(backingFile);
					// One RemovalRecord covers all keys removed in this call.
					writeRemovalRecord(removedKeys, out);
				}
			}
			catch (IOException ioe) {
				invalidateMap("Error writing Removal records to backing file.", ioe);
			}
			finally {
				if (out != null) {
					closeStream(out);
				}
			}

			if (needsRebuild()) {
				rebuildBackingFile(m);
			}
		}
	}

	/**
	 * With recovery on this recovers and returns. Otherwise it drops the in-memory map and throws,
	 * and isValid stays false, so every later access throws too.
	 */
	private void invalidateMap(String msg, Throwable t)
	{
		synchronized (this) {
			if(isRecovering){
				return; // prevents recursion while recovering
			}

			isValid = false;
			if (autoRecover || doRecover) {
				// TODO: we should not use recursion, but we can't
				// recover the map if getMap() returns a Map that
				// hasn't been recovered, so we must recover(), then
				// utilize getMap()
				recoverMap();
			}
			else {
				if (theRef != null) {
					theRef.clear();
				}
				throw new IllegalStateException(msg, t);
			}
		}
	}

	private void invalidateMap(String msg)
	{
		invalidateMap(msg, new Throwable());
	}

	private void fatalError(String msg, Throwable t)
	{
        _log.error("A fatal error has been detected in your Map.  File " + backingFile.getName() + " may be irrecoverably corrupt.");

        // never try to recover if we encountered a fatal error
        autoRecover = false;
        doRecover = false;
		isRecovering = false;

        // the log error report is vague, invalidateMap will produce a more specific ISE
        invalidateMap(msg, t);
    }

	private void writeToBackingFile(Object key, Object value, AppendableObjectWriter out) throws IOException
	{
		out.writeObject(key);
		// A RemovalRecord has no value record after it, which matches how loadMap reads the file.
		if (!(key instanceof RemovalRecord)) {
			out.writeObject(value);
			fileEntries++;
		}
		else {
			// if it's a removal record, the number of removed entries
			// is the number of keys stored in the set
			fileEntries += ((RemovalRecord) key).keys.size();
			if (value != null) {
				invalidateMap("Can't specify a value when writing a RemovalRecord. K=" + key.toString() + " V=" + value);
			}
		}
	}

	private void writeRemovalRecord(Set<Object> record, AppendableObjectWriter out) throws IOException
	{
		writeToBackingFile(new RemovalRecord(record), null, out);
		// Removed keys count as both file entries and junk.
		junkCount += record.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public int size()
	{
		return getMap().size();
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<V> values()
	{
		return getMap().values();
	}

	/**
	 * Clears this map's in memory state, a reference to which is stored
	 * by a weak or soft reference. Warning, this has the potential to affect ALL
	 * references to the wrapped Map as well.
	 */
	public void clearMem()
	{
		synchronized (this) {
			// only clear the Map through the reference
			if (this.theRef != null) {
				this.theRef.clear();
			}
		}
	}

	/**
	 * Returns true if a reference exists and contains
	 * a non-null referent, false otherwise.
	 */
	public boolean isLoaded()
	{
		// This is only a snapshot; the collector may clear the referent right after.
		return theRef != null && theRef.get() != null;
	}

	private void closeStream(AppendableObjectReader s)
	{
		try
		{
			if (s != null) {
				s.close();
			}
		}
		catch (IOException ioe)
		{
            invalidateMap("Unable to close InputStream " + s.toString(), ioe);
		}
	}

	private void closeStream(AppendableObjectWriter s)
	{
		try
		{
			if (s != null) {
				s.close();
			}
		}
		catch (IOException ioe)
		{
            invalidateMap("Unable to close OutputStream " + s.toString(), ioe);
		}
	}

	/**
	 * Only the key set is serialized, so loading can remove every key it lists.
	 */
	private static class RemovalRecord implements Serializable
	{
		private static final long serialVersionUID = 2118434901553798990L;

		Set<Object> keys = null;

		RemovalRecord(Set<Object> k)
		{
			this.keys = k;
		}

       	private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeObject(this.keys);
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			this.keys = (Set<Object>) in.readObject();
		}
	}

	private boolean needsRebuild()
	{
		// Nothing is junk means never rebuild. With 400 entries and threshold 0.25, 100 junk
		// records trigger a rebuild, as do 1001 with the default limit.
		return junkCount > 0 && (junkCount >= (fileEntries * compactThresh) || (junkLimit >= 0 && junkCount > junkLimit));
	}

	/**
	 * Returns a {@link String} representation of the wrapped {@link Map}
	 * 
	 * @return
	 * {@inheritDoc}
	 */
	public String toString()
	{
		return getMap().toString();
	}
}
