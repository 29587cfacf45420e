package com.melnenix.util.performance.trackers;

import java.io.Serializable;

/**
 * Tracks the heap usage of the VM.
 * This is a glorified convenience object.
 */

public class HeapTracker implements Serializable
{
    private static final long serialVersionUID = -8747930307054687407L;


    public  HeapTracker()
    {

    }

    /**
     * Returns the total heap in bytes.
     */
    public long getMaxHeap()
    {	
        // totalMemory is the heap currently reserved by the JVM, which can grow up to
        // Runtime.maxMemory.
        return Runtime.getRuntime().totalMemory();
    }

    /**
     * Returns the free heap in bytes.
     */
    public long getFreeHeap()
    { 
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * Returns the used heap in bytes.
     */
    public long getUsedHeap()
    {
        // Makes two separate reads, so concurrent allocation can make the result slightly
        // inconsistent.
        return getMaxHeap() - getFreeHeap();
    }

}
