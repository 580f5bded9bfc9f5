/*
 * Copies bytes between one flat ByteBuffer and a slice of a ByteBuffer array, in either direction.
 * It records each buffer's starting position and limit so that progress can be measured and the
 * buffers rewound. The constructor's argument order fixes the direction: array first makes the
 * flat buffer the target, filled by gatherBytes; flat buffer first makes the array slice the
 * target, filled by scatterBytes. Both copy methods narrow limits to bound each put, and those
 * limits stay narrowed until restoreLimits resets them.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class ScatterGatherBuffer
{
    ByteBuffer buffer;
    ByteBuffer[] buffers;
    private int offset;
    private int count;
    private int flatStartPosition;
    private int flatStartLimit;
    private int[] startPositions;
    private int[] startLimits;
    /**
     * Sum of remaining() over the slice, computed once at construction and never updated. It
     * counts bytes available to read when gathering and free space when scattering.
     */
    private int totalRemaining;
    /**
     * true means bytes flow into the flat buffer, which must therefore be writable; false means
     * every buffer in the slice must be writable instead.
     */
    private boolean flatIsTarget;
    private static final String[] stringTable;
    
    ScatterGatherBuffer(final ByteBuffer[] buffers, final int offset, final int count, final ByteBuffer buffer) {
        this.totalRemaining = 0;
        this.flatIsTarget = true;
        this.initBuffers(buffer, buffers, offset, count);
    }
    
    ScatterGatherBuffer(final ByteBuffer buffer, final ByteBuffer[] buffers, final int offset, final int count) {
        this.totalRemaining = 0;
        this.flatIsTarget = false;
        this.initBuffers(buffer, buffers, offset, count);
    }
    
    private void initBuffers(final ByteBuffer buffer, final ByteBuffer[] buffers, final int offset, final int count) {
        if (buffer == null || buffers == null) {
            throw new IllegalArgumentException(ScatterGatherBuffer.stringTable[1]);
        }
        // Written as offset > length - count so that offset + count cannot overflow. For example,
        // length 4, offset 3 and count 2 gives 3 > 2 and throws.
        if (offset < 0 || count < 0 || offset > buffers.length - count) {
            throw new IndexOutOfBoundsException();
        }
        if (this.flatIsTarget && buffer.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }
        this.flatStartPosition = buffer.position();
        this.flatStartLimit = buffer.limit();
        // Sized to the whole array and indexed by absolute position, so entries outside the slice
        // stay zero and are never read.
        this.startPositions = new int[buffers.length];
        this.startLimits = new int[buffers.length];
        // Null or read-only elements are rejected before any field is assigned, so a failed
        // construction leaves the passed buffers untouched.
        for (int i = offset; i < offset + count; ++i) {
            if (buffers[i] == null) {
                throw new IllegalArgumentException(ScatterGatherBuffer.stringTable[2] + i + ScatterGatherBuffer.stringTable[0]);
            }
            if (!this.flatIsTarget && buffers[i].isReadOnly()) {
                throw new ReadOnlyBufferException();
            }
            this.totalRemaining += buffers[i].remaining();
            this.startPositions[i] = buffers[i].position();
            this.startLimits[i] = buffers[i].limit();
        }
        this.buffer = buffer;
        this.buffers = buffers;
        this.offset = offset;
        this.count = count;
    }
    
    /**
     * Moves up to length bytes from the slice into the flat buffer, taking each element in order.
     * For example, with remaining 3 and 5 and a length of 6, it takes 3 bytes from the first
     * element and 3 from the second, whose limit is left at position + 3. The flat buffer needs
     * room for length bytes, or put throws BufferOverflowException.
     */
    void gatherBytes(int length) {
        for (int i = this.offset; i < this.offset + this.count && length > 0; ++i) {
            final int min = Math.min(this.buffers[i].remaining(), length);
            this.buffers[i].limit(this.buffers[i].position() + min);
            this.buffer.put(this.buffers[i]);
            length -= min;
        }
    }
    
    void scatterBytes(final ByteBuffer source) {
        for (int remaining = source.remaining(), i = this.offset; i < this.offset + this.count && remaining > 0; ++i) {
            final int min = Math.min(this.buffers[i].remaining(), remaining);
            // Capping the source's limit makes put copy exactly min bytes. The next pass moves the
            // limit forward again from the new position; after the last full pass it is back at
            // the source's original limit.
            source.limit(source.position() + min);
            this.buffers[i].put(source);
            remaining -= min;
        }
        // Holds only if the slice had at least as much free space as the source held on entry.
        assert source.remaining() == 0;
    }
    
    int getRemaining() {
        return this.totalRemaining;
    }
    
    int getTransferred() {
        // Bytes the flat buffer's position has advanced since construction, whichever direction
        // was used.
        return this.buffer.position() - this.flatStartPosition;
    }
    
    /**
     * Sum of position advances across the slice. After a complete copy it matches getTransferred.
     */
    int getProgress() {
        int progress = 0;
        for (int i = this.offset; i < this.offset + this.count; ++i) {
            progress += this.buffers[i].position() - this.startPositions[i];
        }
        return progress;
    }
    
    /**
     * Rewinds every position to its recorded start. Limits are left unchanged; restoreLimits
     * resets them separately.
     */
    void restorePositions() {
        this.buffer.position(this.flatStartPosition);
        for (int i = this.offset; i < this.offset + this.count; ++i) {
            this.buffers[i].position(this.startPositions[i]);
        }
    }
    
    void restoreLimits() {
        this.buffer.limit(this.flatStartLimit);
        for (int i = this.offset; i < this.offset + this.count; ++i) {
            this.buffers[i].limit(this.startLimits[i]);
        }
    }
    
    static {
        // Entry 1 is the message for a null argument; entries 2 and 0 wrap the index of a null
        // element in its message.
        final String[] encoded = { "", "", "" };
        final String[] stringTable2 = new String[3];
        // Each entry is XOR-masked with a repeating five-value key.
        for (int n = 0; n < encoded.length; ++n) {
            final char[] chars = encoded[n].toCharArray();
            int i = 0;
            do {
                final int key;
                switch (i % 5) {
                    case 0:
                        key = 41;
                        break;
                    case 1:
                        key = 120;
                        break;
                    case 2:
                        key = 9;
                        break;
                    case 3:
                        key = 88;
                        break;
                    default:
                        key = 27;
                        break;
                }
                if (i < chars.length) chars[i] = (char)(chars[i] ^ key);
                ++i;
            } while (i < chars.length);
            stringTable2[n] = new String(chars).intern();
        }
        stringTable = stringTable2;
    }
}
