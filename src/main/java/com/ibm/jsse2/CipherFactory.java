/*
 * Wraps Cipher.getInstance so that callers see one checked exception type for a transformation the
 * JCE cannot supply.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Gets the JCE ciphers behind the record ciphers.
 */
final class CipherFactory
{
  private CipherFactory()
  {
  }

  static Cipher getCipher(String transformation) throws NoSuchAlgorithmException
  {
    try
    {
      return Cipher.getInstance(transformation);
    }
    catch (NoSuchPaddingException e)
    {
      // A missing padding scheme is reported as NoSuchAlgorithmException, with the original
      // exception kept as the cause.
      throw new NoSuchAlgorithmException(transformation, e);
    }
  }
}
