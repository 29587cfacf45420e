package com.melnenix.util.etc;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Class for estimating the size of an object by serializing the object
 * to a stream that simply counts the number of bytes written.
 * Usage:
 * <code>
 * ...
 * Object o = YOUR_OBJECT;
 * int bytes = ObjectSizeEstimator.getObjectsSize(o);
 * </code>
 * The <code>getObjectsSize(...)</code> method accepts either a single object
 * or an array.  This method throws an <code>IOException</code> which is thrown when the object
 * cannot be serialized.  An object is said to be serializeable if it implements the <code>
 * java.io.Serializable</code> interface.
 */
public class ObjectSizeEstimator {
    
    /**
     * Only the static getObjectsSize is meant to create instances; clone is blocked below for the
     * same reason.
     */
    private ObjectSizeEstimator() {}
    
    /**
     * Each argument is serialized into its own stream, so every size includes a stream header and
     * shared references are counted once per argument. No arguments gives 0.
     */
    public static int getObjectsSize(Object ... objects) throws IOException {
	ObjectSizeEstimator estimator = new ObjectSizeEstimator();
	int totalSize = 0;
	for(int i = 0; i < objects.length; i++) {
	    totalSize += estimator.getObjectSize(objects[i]);
	}
	return totalSize;
    }
    
    private int getObjectSize(Object o) throws IOException {
	ByteCounterOutputStream byteCounter = new ByteCounterOutputStream();
	ObjectOutputStream os = new ObjectOutputStream(byteCounter);
	os.writeObject(o);
	// Closing flushes the block data ObjectOutputStream still holds in its buffer, so the count
	// must be read after this.
	os.close();
	return byteCounter.getByteCount();
    }
    
    private static class ByteCounterOutputStream extends OutputStream {
	int byteCount = 0;
	public int getByteCount() {
	    return byteCount;
	}
	public ByteCounterOutputStream() throws IOException {
	    super();
	}
	
	@Override
	public void write(int b) {
	    byteCount++;
	}
	
	@Override
	public void write(byte[] b) {
	    byteCount+= b.length;
	}
	
	@Override
	public void write(byte[] b, int off, int len) {
	    // Counts at most the bytes present after off. Example: length 10, off 8, len 5 counts 2.
	    byteCount+= (off + len) < b.length ? len : b.length - off;
	}
	
    }
    
    /**
     * @throws CloneNotSupportedException Cloning this object is not supported
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
	// Always throws, so instances can never be copied.
	throw new CloneNotSupportedException();
    }
}
