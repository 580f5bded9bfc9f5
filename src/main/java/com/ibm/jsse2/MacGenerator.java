package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The record MAC of a cipher suite: HMAC from TLS 1.0 up, the SSL 3.0 MAC below it,
 * and nothing for the null MAC.
 */
final class MacGenerator
{
  private final Mac mac;

  MacGenerator(CipherSuite.PrfInfo prf, ProtocolVersion protocolVersion, byte[] key) throws NoSuchAlgorithmException
  {
    if (prf == CipherOps.PRF_SHARED)
    {
      mac = null;
      return;
    }
    String algorithm = (protocolVersion.version >= ProtocolVersion.TLS10.version ? "Hmac" : "SslMac") + prf.name;
    mac = Mac.getInstance(algorithm);
    try
    {
      mac.init(new SecretKeySpec(key, algorithm));
    }
    catch (InvalidKeyException e)
    {
      throw new NoSuchAlgorithmException(algorithm + " refused the key", e);
    }
  }
}
