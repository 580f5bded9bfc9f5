package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * Checks a Diffie-Hellman public value against its group.
 */
public final class DHKeyValidator
{
  private DHKeyValidator()
  {
  }

  /** Refuses y unless 1 < y < p - 1. */
  public static void validate(DHPublicKeySpec spec) throws InvalidKeyException
  {
    BigInteger y = spec.getY();
    if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(spec.getP().subtract(BigInteger.ONE)) >= 0)
    {
      throw new InvalidKeyException("Diffie-Hellman public value out of range");
    }
  }
}
