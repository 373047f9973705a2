package valnorel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * A pool of byte[] buffers that can be used to avoid garbage collection.
 * <p>
 * <p>If you release a buffer back to the pool, it places the buffer
 * into the pool, from which it can later be acquired again.
 * <p>
 * <p>It avoids a memory leaks by releasing all byte[] buffers by using a LRU
 * policy when total memory consumption nears the maximum.
 */
public class ByteArrayPool {

    protected static final Comparator<byte[]> lengthComparator = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] lhs, byte[] rhs) {
            // Array lengths are never negative, so this difference cannot overflow.
            return lhs.length - rhs.length;
        }
    };
    /**
     * Both lists always hold the same buffers. insertionOrder drives oldest-first eviction, and
     * sortedBySize keeps ascending length so the best fit can be found.
     */
    private final List<byte[]> insertionOrder = new LinkedList<byte[]>();
    private final List<byte[]> sortedBySize = new ArrayList<byte[]>(64);
    private final int maxSize;
    private int currentSize = 0;

    /**
     * @param maxSize The maximum capacity of this pool
     *                in bytes. The pool will clean itself up to stay under this limit using a LRU policy.
     */
    public ByteArrayPool(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Acquire a byte[] of at least the length given, if such a byte[] is available in the pool,
     * otherwise a new one.
     * <p>
     * <p>Note that the length of the byte[] returned may be longer than length,
     * so do not rely on this.
     */
    public synchronized byte[] take(int length) {
        // The first match in ascending order is the smallest buffer that is long enough. List
        // removal compares arrays by identity.
        for (int i = 0; i < sortedBySize.size(); i++) {
            byte[] buffer = sortedBySize.get(i);
            if (buffer.length >= length) {
                currentSize -= buffer.length;
                sortedBySize.remove(i);
                insertionOrder.remove(buffer);
                return buffer;
            }
        }
        // A new array of exactly this length is not counted in currentSize until it is released.
        return new byte[length];
    }

    /**
     * Give the byte[] back to the ByteArrayPool for reuse. Do not
     * give the pool byte[]s that came from any source other than
     * the pool itself.
     */
    public synchronized void release(byte[] buffer) {
        // Null buffers, and buffers larger than the whole pool, are dropped.
        if (buffer == null || buffer.length > maxSize) {
            return;
        }
        insertionOrder.add(buffer);
        int pos = Collections.binarySearch(sortedBySize, buffer, lengthComparator);
        // binarySearch returns -(insertion point) - 1 when no equal length exists. This converts
        // that to the index that keeps the list sorted.
        if (pos < 0) pos = -pos - 1;
        sortedBySize.add(pos, buffer);
        currentSize += buffer.length;
        trim();
    }

    /**
     * Remove bytes from the pool only if the current size is above maxSize.
     */
    private synchronized void trim() {
        // Evicts the oldest releases first. Example: with maxSize 100, holding 60 and releasing 50
        // gives 110, so the 60 is evicted and 50 remains.
        while (currentSize > maxSize) {
            byte[] buffer = insertionOrder.remove(0);
            sortedBySize.remove(buffer);
            currentSize -= buffer.length;
        }
    }
}
