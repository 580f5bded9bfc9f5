/*
 * Tests ScatterGatherBuffer in both directions: gathering several source buffers into one target
 * and scattering one buffer into several targets. It checks the counters, the restoring of
 * positions and limits, and the refusal of bad constructor arguments.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

import org.junit.jupiter.api.Test;

class ScatterGatherBufferTest
{
  private static ByteBuffer bytes(String text)
  {
    return ByteBuffer.wrap(text.getBytes());
  }

  private static String text(ByteBuffer buffer, int length)
  {
    // This reads from the start of the backing array rather than from the position, so it still
    // works after writes have moved the position.
    return new String(buffer.array(), 0, length);
  }

  @Test
  void gathersSeveralBuffersIntoOneAndRestores()
  {
    ByteBuffer[] sources = { bytes("abc"), bytes("defg") };
    ByteBuffer target = ByteBuffer.allocate(10);
    ScatterGatherBuffer gather = new ScatterGatherBuffer(sources, 0, 2, target);

    // Five bytes are taken: all three of "abc", then "de" from the second source.
    gather.gatherBytes(5);
    assertEquals("abcde", text(target, 5));
    // In both tests getRemaining equals the bytes the array buffers held at construction (3 + 4 =
    // 7 here, 4 + 4 = 8 below), not what is left after the transfer.
    assertEquals(7, gather.getRemaining());
    assertEquals(5, gather.getTransferred());
    assertEquals(5, gather.getProgress());

    // After both restores, the target is back at position 0, progress is 0, and the second source
    // again has its 4 bytes.
    gather.restorePositions();
    gather.restoreLimits();
    assertEquals(0, target.position());
    assertEquals(0, gather.getProgress());
    assertEquals(4, sources[1].remaining());
  }

  @Test
  void scattersOneBufferIntoSeveralAndRestores()
  {
    ByteBuffer flat = bytes("hello!");
    ByteBuffer[] targets = { ByteBuffer.allocate(4), ByteBuffer.allocate(4) };
    ScatterGatherBuffer scatter = new ScatterGatherBuffer(flat, targets, 0, 2);

    // The six bytes fill the first 4-byte target and then put "o!" into the second.
    scatter.scatterBytes(flat);
    assertEquals("hell", text(targets[0], 4));
    assertEquals("o!", text(targets[1], 2));
    assertEquals(2, targets[1].position());
    assertEquals(8, scatter.getRemaining());
    assertEquals(6, scatter.getTransferred());
    assertEquals(6, scatter.getProgress());

    scatter.restorePositions();
    scatter.restoreLimits();
    // Restoring gives the flat buffer back all six of its bytes.
    assertEquals(6, flat.remaining());
    assertEquals(0, scatter.getProgress());
  }

  @Test
  void refusesNullBuffersBadRangesAndReadOnlyTargets()
  {
    ByteBuffer flat = ByteBuffer.allocate(4);
    ByteBuffer[] buffers = { ByteBuffer.allocate(4), ByteBuffer.allocate(4) };

    // A null flat buffer, a null array and a null element are each refused with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> new ScatterGatherBuffer(buffers, 0, 2, null));
    assertThrows(IllegalArgumentException.class, () -> new ScatterGatherBuffer(flat, null, 0, 0));
    assertThrows(IllegalArgumentException.class, () -> new ScatterGatherBuffer(new ByteBuffer[] { flat, null }, 0, 2, flat));
    // An offset of -1, or offset 1 with length 2 over two buffers (ending at 3), is out of range.
    assertThrows(IndexOutOfBoundsException.class, () -> new ScatterGatherBuffer(buffers, -1, 1, flat));
    assertThrows(IndexOutOfBoundsException.class, () -> new ScatterGatherBuffer(buffers, 1, 2, flat));
    // A read-only destination is refused in either direction: the flat target when gathering and
    // an array element when scattering.
    assertThrows(ReadOnlyBufferException.class, () -> new ScatterGatherBuffer(buffers, 0, 2, flat.asReadOnlyBuffer()));
    assertThrows(ReadOnlyBufferException.class,
                 () -> new ScatterGatherBuffer(flat, new ByteBuffer[] { buffers[0].asReadOnlyBuffer() }, 0, 1));
  }
}
