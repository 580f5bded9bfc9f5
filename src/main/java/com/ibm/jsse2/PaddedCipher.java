/*
 * Wraps a JCA Cipher that encrypts and decrypts record data in place, and adds and removes a block
 * padding in which every pad byte holds the pad count minus one. create maps a bulk cipher to a
 * transformation, builds an instance and calls init once; init fixes key parity for two
 * algorithms, initializes the cipher and records the block size. Outgoing data goes through
 * update, which pads and then encrypts over the same bytes. Incoming data goes through
 * updateAndUnpad, which decrypts, checks the padding and returns the length without it. A block
 * size of zero turns padding off, and the shared INSTANCE has no cipher, so every update call
 * returns its input length and leaves the bytes as they are.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class PaddedCipher implements CipherOps {
   /**
    * Returned by create for the null bulk cipher; its cipher field is null, which is what
    * isNullCipher and the pass-through branches of each update method test.
    */
   static final PaddedCipher INSTANCE = new PaddedCipher();
   /**
    * Debug output prints only when this is non-null and the option looked up in strings is on.
    */
   private static final Debug debug = Debug.getInstance(decodeString(decodeChars("")));
   private final ProtocolVersion protocolVersion;
   private final String transformation;
   private final Cipher cipher;
   /**
    * Zero means no padding is added or checked; set once by init from the cipher's reported block
    * size.
    */
   private int blockSize;
   /**
    * Fixed by the constructor from the second element of the split transformation; isLengthValid
    * applies its block-multiple rule only when this is true.
    */
   private final boolean tlsMode;
   /**
    * Built once at class initialization and indexed throughout as exception messages,
    * transformation and algorithm names, Debug option names and the charset for the hex dumps.
    */
   private static final String[] strings = new String[]{decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars(""))};

   /**
    * Used only for INSTANCE: with no cipher and no transformation, init must never be called on
    * this object.
    */
   private PaddedCipher() {
      this.protocolVersion = ProtocolVersion.DEFAULT;
      this.transformation = null;
      this.cipher = null;
      this.tlsMode = false;
   }

   /**
    * Builds the cipher object but leaves it uninitialized; create calls init right after, and
    * until then blockSize stays zero.
    */
   private PaddedCipher(ProtocolVersion version, String transformation) throws NoSuchAlgorithmException {
      this.protocolVersion = version;
      this.transformation = transformation;
      String[] parts = transformation.split("");
      this.tlsMode = parts.length <= 1 ? false : strings[10].equalsIgnoreCase(parts[1]);
      this.cipher = CipherFactory.getCipher(transformation);
   }

   /**
    * The key array may be changed in place by init's parity step, so callers should not expect it
    * back unchanged. An unusable bulk cipher, or one that matches no branch below, raises
    * NoSuchAlgorithmException.
    */
   static PaddedCipher create(ProtocolVersion version, CipherSuite.BulkCipher bulkCipher, byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
      if (!bulkCipher.usable) {
         throw new NoSuchAlgorithmException(strings[19] + bulkCipher);
      } else {
         String transformation = null;
         if (bulkCipher == CIPHER_NULL) {
            return INSTANCE;
         } else if (bulkCipher == CIPHER_RC4_40) {
            transformation = strings[22];
         } else if (bulkCipher == CIPHER_RC2_40) {
            transformation = strings[24];
         } else if (bulkCipher == CIPHER_DES_40) {
            transformation = strings[20];
         } else if (bulkCipher == CIPHER_DES) {
            transformation = strings[20];
         } else if (bulkCipher == CIPHER_3DES) {
            transformation = strings[23];
         } else if (bulkCipher == CIPHER_RC4_128) {
            transformation = strings[22];
         } else if (bulkCipher == CIPHER_AES_128 || bulkCipher == CIPHER_AES_256) {
            transformation = strings[25];
         }

         if (transformation == null) {
            throw new NoSuchAlgorithmException(strings[19] + bulkCipher);
         } else {
            try {
               PaddedCipher paddedCipher = new PaddedCipher(version, transformation);
               paddedCipher.init(key, iv, encrypt);
               return paddedCipher;
            } catch (NoSuchAlgorithmException e) {
               throw e;
            } catch (Exception e) {
               throw (NoSuchAlgorithmException)(new NoSuchAlgorithmException(strings[21] + bulkCipher.name)).initCause(e);
            } catch (ExceptionInInitializerError e) {
               throw (NoSuchAlgorithmException)(new NoSuchAlgorithmException(strings[21] + bulkCipher.name)).initCause(e);
            }
         }
      }
   }

   /**
    * The algorithm name is the transformation up to its first '/', or the whole string if there is
    * none.
    */
   private void init(byte[] key, byte[] iv, boolean encrypt) throws InvalidKeyException, InvalidAlgorithmParameterException {
      int slash = this.transformation.indexOf('/');
      if (slash == -1) {
         slash = this.transformation.length();
      }

      String algorithm = this.transformation.substring(0, slash);
      // setOddParity writes into the caller's key array: one 8-byte group for the first name and
      // three groups (24 bytes) for the second, so the key must be at least that long.
      if (algorithm.equalsIgnoreCase(strings[14])) {
         setOddParity(key, 0);
      } else if (algorithm.equalsIgnoreCase(strings[11])) {
         setOddParity(key, 0);
         setOddParity(key, 8);
         setOddParity(key, 16);
      }

      SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
      AlgorithmParameterSpec paramSpec = null;
      // With no iv, paramSpec stays null and the cipher is initialized with the key alone. For the
      // algorithm matching strings[13], the effective key bits come from the key length, so a
      // 16-byte key gives 128.
      if (iv != null) {
         if (algorithm.equalsIgnoreCase(strings[13])) {
            paramSpec = new RC2ParameterSpec(key.length * 8, iv);
         } else {
            paramSpec = new IvParameterSpec(iv);
         }
      }

      int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
      this.cipher.init(mode, keySpec, paramSpec);
      if (debug != null && Debug.isOn(strings[16])) {
         System.out.println(strings[12] + this.transformation + strings[15] + this.cipher.getProvider());
      }

      // A reported size of 1 is stored as 0, so that cipher gets the no-padding path in every
      // update, unpad and length method.
      this.blockSize = this.cipher.getBlockSize();
      if (this.blockSize == 1) {
         this.blockSize = 0;
      }

   }

   /**
    * Encrypts length bytes at offset and writes the ciphertext back over them, returning the new
    * length, which includes any padding. For a block cipher, data must have room after
    * offset+length for the padding, or padBytes throws IllegalArgumentException.
    */
   int update(byte[] data, int offset, int length) {
      if (this.cipher == null) {
         return length;
      } else {
         int processed;
         try {
            if (this.blockSize != 0) {
               // From here on, length is the padded length, so the debug dump and the cipher both
               // cover the pad bytes.
               length = padBytes(data, offset, length, this.blockSize);
            }

            if (debug != null && Debug.isOn(strings[0])) {
               try {
                  HexDumpEncoder encoder = new HexDumpEncoder();
                  System.out.println(strings[18] + length);
                  ByteArrayOutputStream stream = new ByteArrayOutputStream();
                  encoder.encodeBuffer(new ByteArrayInputStream(data, offset, length), stream);
                  System.out.println(stream.toString(strings[2]));
               } catch (IOException e) {
               }
            }

            // Input and output share one range; a provider that returns fewer bytes than it was
            // given (for example by holding some back) is rejected by the check below.
            processed = this.cipher.update(data, offset, length, data, offset);
            if (processed != length) {
               throw new RuntimeException(strings[3] + this.cipher.getProvider().getName());
            } else {
               return processed;
            }
         } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
         }
      }
   }

   /**
    * Encrypts the buffer's remaining bytes in place and returns their count, padded when blockSize
    * is non-zero. On return the position and limit both sit at the end of the ciphertext.
    */
   int update(ByteBuffer buffer) {
      int length = buffer.remaining();
      if (this.cipher == null) {
         buffer.position(buffer.limit());
         return length;
      } else {
         try {
            int position = buffer.position();
            if (this.blockSize != 0) {
               length = padBuffer(buffer, this.blockSize);
               // padBuffer leaves the position at the end of the padding, so it is moved back
               // before the bytes are dumped and encrypted.
               buffer.position(position);
            }

            if (debug != null && Debug.isOn(strings[0])) {
               try {
                  HexDumpEncoder encoder = new HexDumpEncoder();
                  System.out.println(strings[18] + length);
                  ByteArrayOutputStream stream = new ByteArrayOutputStream();
                  encoder.encodeBuffer(buffer, stream);
                  System.out.println(stream.toString(strings[2]));
               } catch (IOException e) {
               }

               // encodeBuffer consumes the buffer, so the position is restored before the cipher
               // reads it.
               buffer.position(position);
            }

            // The duplicate shares the buffer's content and starts at the same position, so it is
            // the read cursor while the original is the write cursor over the same bytes; both
            // must end at the same position.
            ByteBuffer input = buffer.duplicate();
            int processed = this.cipher.update(input, buffer);
            if (buffer.position() != input.position()) {
               throw new RuntimeException(strings[17]);
            } else if (processed != length) {
               throw new RuntimeException(strings[3] + this.cipher.getProvider().getName());
            } else {
               return processed;
            }
         } catch (ShortBufferException e) {
            RuntimeException wrapped = new RuntimeException(e.toString());
            wrapped.initCause(e);
            throw wrapped;
         }
      }
   }

   /**
    * Decrypts in place and, for a block cipher, returns the length after the padding is checked
    * and removed. minLength is the fewest bytes that must remain once the padding is gone; fewer
    * raises BadPaddingException.
    */
   int updateAndUnpad(byte[] data, int offset, int length, int minLength) throws BadPaddingException {
      if (this.cipher == null) {
         return length;
      } else {
         try {
            int processed = this.cipher.update(data, offset, length, data, offset);
            if (processed != length) {
               throw new RuntimeException(strings[3] + this.cipher.getProvider().getName());
            } else {
               if (debug != null && Debug.isOn(strings[0])) {
                  try {
                     HexDumpEncoder encoder = new HexDumpEncoder();
                     System.out.println(strings[1] + processed);
                     ByteArrayOutputStream stream = new ByteArrayOutputStream();
                     encoder.encodeBuffer(new ByteArrayInputStream(data, offset, processed), stream);
                     System.out.println(stream.toString(strings[2]));
                  } catch (IOException e) {
                  }
               }

               // The padding is checked only after the dump, so the debug output shows the
               // decrypted bytes with the padding still in them.
               if (this.blockSize != 0) {
                  processed = checkPadding(data, offset, processed, minLength, this.blockSize, this.protocolVersion);
               }

               return processed;
            }
         } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
         }
      }
   }

   /**
    * On return, a block cipher leaves both the position and the limit at the end of the unpadded
    * data, and a stream cipher leaves the position at the end of what it decrypted.
    */
   int updateAndUnpad(ByteBuffer buffer, int minLength) throws BadPaddingException {
      int length = buffer.remaining();
      if (this.cipher == null) {
         buffer.position(buffer.limit());
         return length;
      } else {
         try {
            int position = buffer.position();
            // As in update, the duplicate reads and the original writes over the same bytes.
            ByteBuffer input = buffer.duplicate();
            int processed = this.cipher.update(input, buffer);
            if (processed != length) {
               throw new RuntimeException(strings[3] + this.cipher.getProvider().getName());
            } else {
               if (debug != null && Debug.isOn(strings[0])) {
                  try {
                     HexDumpEncoder encoder = new HexDumpEncoder();
                     System.out.println(strings[1] + processed);
                     ByteArrayOutputStream stream = new ByteArrayOutputStream();
                     encoder.encodeBuffer((ByteBuffer)buffer.duplicate().position(position), stream);
                     System.out.println(stream.toString(strings[2]));
                  } catch (IOException e) {
                  }
               }

               if (this.blockSize != 0) {
                  // The cipher moved the position to the end of the output, and checkPadding
                  // measures from the start of the plaintext, so the position is set back first.
                  buffer.position(position);
                  processed = checkPadding(buffer, minLength, this.blockSize, this.protocolVersion);
               }

               return processed;
            }
         } catch (ShortBufferException e) {
            RuntimeException wrapped = new RuntimeException(e.toString());
            wrapped.initCause(e);
            throw wrapped;
         }
      }
   }

   /**
    * Pads in place to the next multiple of blockSize, always adding at least one byte. Example
    * with blockSize 8: length 13 gives 14, then 21, then 16, so three bytes of value 2 are added;
    * length 15 gets one byte of 0; length 16 gets eight bytes of 7.
    */
   static int padBytes(byte[] data, int offset, int length, int blockSize) {
      int paddedLength = length + 1;
      if (paddedLength % blockSize != 0) {
         paddedLength += blockSize - 1;
         paddedLength -= paddedLength % blockSize;
      }

      byte padCount = (byte)(paddedLength - length);
      // The check uses the padded end, so the array must already have room for the padding beyond
      // offset+length.
      if (data.length < paddedLength + offset) {
         throw new IllegalArgumentException(strings[6]);
      } else {
         int index = offset + length;

         for(int i = 0; i < padCount; ++i) {
            data[index++] = (byte)(padCount - 1);
         }

         return paddedLength;
      }
   }

   /**
    * Same arithmetic as padBytes, applied to the remaining bytes. It writes with absolute puts
    * after raising the limit, so the buffer's capacity must reach position+paddedLength.
    */
   private static int padBuffer(ByteBuffer buffer, int blockSize) {
      int length = buffer.remaining();
      int position = buffer.position();
      int paddedLength = length + 1;
      if (paddedLength % blockSize != 0) {
         paddedLength += blockSize - 1;
         paddedLength -= paddedLength % blockSize;
      }

      byte padCount = (byte)(paddedLength - length);
      buffer.limit(paddedLength + position);
      int index = position + length;

      for(int i = 0; i < padCount; ++i) {
         buffer.put(index++, (byte)(padCount - 1));
      }

      // Position and limit both end after the last pad byte; update moves the position back to the
      // start.
      buffer.position(index);
      buffer.limit(index);
      return paddedLength;
   }

   // Counts bytes that differ from / equal the given value, always reading more than 256 bytes
   // (wrapping around the range) regardless of its length.
   private static int[] countMatches(byte[] data, int offset, int length, byte value) {
      int count = 0;
      if (length <= 0) {
         throw new RuntimeException(strings[4]);
      } else {
         // Element 0 counts bytes that differ from value and element 1 counts bytes that equal it,
         // summed over every pass. With length 3 the range is read about 86 times for 257 reads in
         // total, so element 0 is non-zero exactly when some byte in the range differs.
         int[] result = new int[]{0, 0};

         while(count <= 256) {
            for(int i = 0; i < length && count <= 256; ++i) {
               ++count;
               if (data[offset + i] != value) {
                  ++result[0];
               } else {
                  ++result[1];
               }
            }
         }

         return result;
      }
   }

   // Buffer variant of the above; rereads the remaining bytes from the mark until more than 256 were read.
   private static int[] countMatches(ByteBuffer buffer, byte value) {
      int count = 0;
      if (!buffer.hasRemaining()) {
         throw new RuntimeException(strings[5]);
      } else {
         int[] result = new int[]{0, 0};
         // The mark is set and reset on the buffer it is given, so callers pass a duplicate to
         // keep their own position and mark.
         buffer.mark();

         while(count <= 256) {
            while(buffer.hasRemaining() && count <= 256) {
               ++count;
               if (buffer.get() != value) {
                  ++result[0];
               } else {
                  ++result[1];
               }
            }

            buffer.reset();
         }

         return result;
      }
   }

   /**
    * Gives the size update will produce for a plaintext of this length, using the same formula as
    * padBytes; for example 13 becomes 16 with blockSize 8, and any length is returned unchanged
    * when blockSize is 0.
    */
   int paddedLength(int length) {
      if (this.blockSize != 0) {
         ++length;
         if (length % this.blockSize != 0) {
            length += this.blockSize - 1;
            length -= length % this.blockSize;
         }
      }

      return length;
   }

   /**
    * The last byte gives padLength, and the data length is length minus padLength+1; for example
    * length 16 ending in 2 gives 13. Both the too-short path and the normal path run the
    * at-least-257-read scan, so each does a similar amount of work before it returns or throws.
    */
   private static int checkPadding(byte[] data, int offset, int length, int minLength, int blockSize, ProtocolVersion version) throws BadPaddingException {
      int padLength = data[offset + length - 1] & 255;
      int newLength = length - (padLength + 1);
      if (newLength - minLength < 0) {
         // The scan also runs on this path; its result is not needed here.
         countMatches(data, offset, length, (byte)(padLength & 255));
         throw new BadPaddingException(strings[8] + padLength);
      } else {
         // Scans the padLength+1 trailing bytes, the length byte included, against the pad value.
         int[] matches = countMatches(data, offset + newLength, padLength + 1, (byte)(padLength & 255));
         // From TLS 1.0 on, every pad byte must equal the length byte; older versions only require
         // padLength not to exceed blockSize and ignore the pad contents.
         if (version.version >= ProtocolVersion.TLS10.version) {
            if (matches[0] != 0) {
               throw new BadPaddingException(strings[9]);
            }
         } else if (padLength > blockSize) {
            throw new BadPaddingException(strings[7]);
         }

         return newLength;
      }
   }

   /**
    * Mirrors the array version on the remaining bytes and uses absolute reads, so the buffer is
    * not consumed while it is checked.
    */
   private static int checkPadding(ByteBuffer buffer, int minLength, int blockSize, ProtocolVersion version) throws BadPaddingException {
      int length = buffer.remaining();
      int position = buffer.position();
      int padLength = buffer.get(position + length - 1) & 255;
      int newLength = length - (padLength + 1);
      if (newLength - minLength < 0) {
         // The scan also runs on this path; its result is not needed here.
         countMatches(buffer.duplicate(), (byte)(padLength & 255));
         throw new BadPaddingException(strings[8] + padLength);
      } else {
         // Starts the duplicate at the first pad byte, so the scan covers the pad bytes and the
         // length byte up to the limit.
         int[] matches = countMatches((ByteBuffer)buffer.duplicate().position(position + newLength), (byte)(padLength & 255));
         if (version.version >= ProtocolVersion.TLS10.version) {
            if (matches[0] != 0) {
               throw new BadPaddingException(strings[9]);
            }
         } else if (padLength > blockSize) {
            throw new BadPaddingException(strings[7]);
         }

         // Position and limit both move to the end of the unpadded data, so the caller sees no
         // bytes remaining.
         buffer.position(position + newLength);
         buffer.limit(position + newLength);
         return newLength;
      }
   }

   /**
    * With no cipher the same array is returned; if the cipher's final step throws, the caller gets
    * null instead of an exception.
    */
   byte[] doFinal(byte[] data) {
      if (this.cipher == null) {
         return data;
      }

      try {
         return this.cipher.doFinal(data);
      } catch (Exception e) {
         return null;
      }
   }

   boolean isTlsMode() {
      return this.tlsMode;
   }

   boolean isNullCipher() {
      return this.cipher == null;
   }

   /**
    * In tlsMode the length must be a whole number of blocks and at least the larger of blockSize
    * and minLength+1. For example blockSize 16 and minLength 20 need 21, so 32 is the smallest
    * length accepted.
    */
   boolean isLengthValid(int minLength, int length) {
      if (!this.tlsMode) {
         return length >= minLength;
      } else if (length % this.blockSize != 0) {
         return false;
      } else {
         minLength = minLength + 1 < this.blockSize ? this.blockSize : minLength + 1;
         return length >= minLength;
      }
   }

   /**
    * Ends the cipher operation and drops any failure from it.
    */
   void finishQuietly() {
      try {
         this.cipher.doFinal();
      } catch (Exception e) {
      }

   }

   // Adjusts the low bit of the 8 key bytes starting at offset from the count of matching mask bits.
   static void setOddParity(byte[] key, int offset) {
      // Seven masks cover the top seven bits, and the low bit is then set so that each byte has an
      // odd number of one bits: 0x80 has one, so it stays 0x80, while 0xC0 has two and becomes
      // 0xC1.
      byte[] masks = new byte[]{(byte)0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02};
      if (key != null) {
         for(int i = 0; i < 8; ++i) {
            int bits = 0;

            for(int j = 0; j < masks.length; ++j) {
               if ((key[i + offset] & masks[j]) == masks[j]) {
                  ++bits;
               }
            }

            if ((bits & 1) == 1) {
               key[i + offset] = (byte)(key[i + offset] & -2);
            } else {
               key[i + offset] = (byte)(key[i + offset] | 1);
            }
         }

      }
   }

   // First decoding step: single-character strings get their character XORed.
   private static char[] decodeChars(String encoded) {
      char[] chars = encoded.toCharArray();
      int length;
      do {
         length = chars.length;
         if (length != 1) {
            return chars;
         }
      } while (length == 0);

      chars[0] ^= 62;
      return chars;
   }

   // Second decoding step: XORs each character with a repeating five-value key.
   private static String decodeString(char[] chars) {
      int length = chars.length;
      int i = 0;

      do {
         char key;
         switch(i % 5) {
         case 0:
            key = '-';
            break;
         case 1:
            key = 'U';
            break;
         case 2:
            key = '^';
            break;
         case 3:
            key = '`';
            break;
         default:
            key = '>';
         }

         if (i < length) chars[i] = (char)(chars[i] ^ key);
         ++i;
      } while (i < length);

      // Interning makes equal results share one String instance.
      return (new String(chars)).intern();
   }
}
