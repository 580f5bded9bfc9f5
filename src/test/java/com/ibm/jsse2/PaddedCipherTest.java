/*
 * Tests PaddedCipher through the CipherOps constants: the null cipher as an identity on arrays and
 * buffers, refusal of an unusable bulk cipher, padBytes, and setOddParity.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

import org.junit.jupiter.api.Test;

class PaddedCipherTest
{
  @Test
  void nullCipherPassesBytesThroughUnchanged() throws Exception
  {
    // CIPHER_NULL accepts a null key and IV.
    PaddedCipher cipher = CipherOps.CIPHER_NULL.createCipher(ProtocolVersion.TLS10, null, null, true);
    byte[] record = { 1, 2, 3, 4, 5 };

    assertEquals(5, cipher.update(record, 0, 5));
    assertEquals(5, cipher.updateAndUnpad(record, 0, 5, 0));
    assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, record);

    ByteBuffer buffer = ByteBuffer.wrap(record);
    // The ByteBuffer form returns the count and advances the position by it, here 0 to 5.
    assertEquals(5, cipher.update(buffer));
    assertEquals(5, buffer.position());
    // Rewinding puts the position back to 0 so that the same five bytes go through updateAndUnpad.
    buffer.rewind();
    assertEquals(5, cipher.updateAndUnpad(buffer, 0));
    assertEquals(5, buffer.position());
    assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, record);
  }

  @Test
  void refusesABulkCipherThatIsNotUsable()
  {
    // This has the same name and lengths as CIPHER_AES_128 but the flag is false.
    CipherSuite.BulkCipher unusable = new CipherSuite.BulkCipher("AES_128", 16, 16, false);
    assertThrows(NoSuchAlgorithmException.class,
                 () -> unusable.createCipher(ProtocolVersion.TLS10, new byte[16], new byte[16], true));
  }

  @Test
  void padBytesPadsToTheBlockSizeWithThePadLength()
  {
    byte[] data = new byte[16];
    // Five data bytes in an 8-byte block leave 3 pad bytes, each holding 2 (the count minus one),
    // and the call returns 8.
    assertEquals(8, PaddedCipher.padBytes(data, 0, 5, 8));
    assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 2, 2, 2 }, java.util.Arrays.copyOf(data, 8));

    data = new byte[16];
    // Seven bytes starting at offset 1 need one pad byte, at index 8, with value 0.
    assertEquals(8, PaddedCipher.padBytes(data, 1, 7, 8));
    assertEquals(0, data[8]);

    // Data that already fills the block is refused, and no extra block is added.
    assertThrows(IllegalArgumentException.class, () -> PaddedCipher.padBytes(new byte[8], 0, 8, 8));
  }

  @Test
  void setOddParityLeavesEveryKeyByteWithOddParity()
  {
    // Starting at index 1 leaves key[0] alone. Only bit 0 of the other bytes may change, e.g. 0x00
    // becomes 0x01 and 0xFF becomes 0xFE, while 0x80 stays as it is.
    byte[] key = { 0, 1, 2, 3, (byte)0x80, (byte)0xFE, (byte)0xFF, 0x7F, 0x55 };
    byte[] before = key.clone();
    PaddedCipher.setOddParity(key, 1);

    assertEquals(0, key[0]);
    for (int i = 1; i < 9; i++)
    {
      assertTrue(Integer.bitCount(key[i] & 0xFF) % 2 == 1, "byte " + i);
      assertEquals(before[i] & 0xFE, key[i] & 0xFE, "byte " + i);
    }
  }
}
