/*
 * Stand-in for a class of another vendor's Java runtime, which no registry serves.
 * Written from its callers: it writes a plain hex dump, the offset and then 16 bytes a line.
 */
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class HexDumpEncoder
{
  /** Dumps every byte until the end of the stream. */
  public void encodeBuffer(InputStream in, OutputStream out) throws IOException
  {
    StringBuilder text = new StringBuilder();
    int offset = 0;
    for (int b; (b = in.read()) != -1; offset++)
    {
      if (offset % 16 == 0)
      {
        text.append(offset == 0 ? "" : "\n").append(String.format("%04X:", offset));
      }
      text.append(String.format(" %02X", b));
    }
    out.write(text.append('\n').toString().getBytes("US-ASCII"));
  }

  /** Dumps the buffer's remaining bytes, moving its position to its limit. */
  public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException
  {
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    encodeBuffer(new ByteArrayInputStream(bytes), out);
  }
}
