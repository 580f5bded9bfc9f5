/*
 * Holds shared constants that cipher suites combine: key exchanges, bulk ciphers and MAC
 * parameters, each built once when the interface loads. Other code can compare them by reference;
 * MacGenerator, for example, tests prf == PRF_SHARED.
 */
package com.ibm.jsse2;

/**
 * The key exchanges, bulk ciphers and MACs that cipher suites are built from.
 * Key and IV lengths are in bytes, as the JCE cipher takes them.
 */
interface CipherOps
{
  CipherSuite.KeyExchange KEY_EXCHANGE_NULL = new CipherSuite.KeyExchange("NULL", false);
  CipherSuite.KeyExchange KEY_EXCHANGE_RSA = new CipherSuite.KeyExchange("RSA", true);
  CipherSuite.KeyExchange KEY_EXCHANGE_RSA_EXPORT = new CipherSuite.KeyExchange("RSA_EXPORT", true);
  CipherSuite.KeyExchange KEY_EXCHANGE_DHE_RSA = new CipherSuite.KeyExchange("DHE_RSA", true);
  CipherSuite.KeyExchange KEY_EXCHANGE_DHE_DSS = new CipherSuite.KeyExchange("DHE_DSS", true);
  CipherSuite.KeyExchange KEY_EXCHANGE_DH_ANON = new CipherSuite.KeyExchange("DH_anon", false);
  CipherSuite.KeyExchange KEY_EXCHANGE_KRB5 = new CipherSuite.KeyExchange("KRB5", false);
  CipherSuite.KeyExchange KEY_EXCHANGE_KRB5_EXPORT = new CipherSuite.KeyExchange("KRB5_EXPORT", false);

  /**
   * The bulk cipher arguments are the name, the key length, the IV length and a flag;
   * PaddedCipherTest shows that createCipher refuses a cipher whose flag is false. Stream ciphers
   * (NULL, RC4) take an IV length of 0.
   */
  CipherSuite.BulkCipher CIPHER_NULL = new CipherSuite.BulkCipher("NULL", 0, 0, true);
  /**
   * A 40-bit export key is 5 bytes.
   */
  CipherSuite.BulkCipher CIPHER_RC4_40 = new CipherSuite.BulkCipher("RC4_40", 5, 0, true);
  CipherSuite.BulkCipher CIPHER_RC2_40 = new CipherSuite.BulkCipher("RC2_40", 5, 8, true);
  CipherSuite.BulkCipher CIPHER_DES_40 = new CipherSuite.BulkCipher("DES_40", 8, 8, true);
  CipherSuite.BulkCipher CIPHER_DES = new CipherSuite.BulkCipher("DES", 8, 8, true);
  /**
   * Triple DES uses three 8-byte DES keys, which makes 24 bytes.
   */
  CipherSuite.BulkCipher CIPHER_3DES = new CipherSuite.BulkCipher("3DES", 24, 8, true);
  CipherSuite.BulkCipher CIPHER_RC4_128 = new CipherSuite.BulkCipher("RC4_128", 16, 0, true);
  CipherSuite.BulkCipher CIPHER_AES_128 = new CipherSuite.BulkCipher("AES_128", 16, 16, true);
  CipherSuite.BulkCipher CIPHER_AES_256 = new CipherSuite.BulkCipher("AES_256", 32, 16, true);

  /**
   * MacGenerator puts "Hmac" before the name from TLS 1.0 up and "SslMac" below it, so this entry
   * gives HmacSHA1 under TLS 1.0.
   */
  CipherSuite.PrfInfo PRF_PRIMARY = new CipherSuite.PrfInfo("SHA1", 20, 20, 64);
  CipherSuite.PrfInfo PRF_SECONDARY = new CipherSuite.PrfInfo("MD5", 16, 16, 64);
  /**
   * MacGenerator matches this entry by identity and builds no Mac for it, so its zero lengths
   * never reach a key spec.
   */
  CipherSuite.PrfInfo PRF_SHARED = new CipherSuite.PrfInfo("NULL", 0, 0, 0);
}
