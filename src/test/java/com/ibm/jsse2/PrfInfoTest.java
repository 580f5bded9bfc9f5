/*
 * Checks that createMac works for every CipherOps PRF under TLS 1.0 and SSL 3.0, using zeroed keys
 * of keyLength bytes, and that SSL 3.0 with SHA256 is refused.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.NoSuchAlgorithmException;

import org.junit.jupiter.api.Test;

class PrfInfoTest
{
  /**
   * 0x0300 is below TLS10 (0x0301), so it takes the SSL 3.0 MAC path.
   */
  private static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300);

  @Test
  void createsEveryMacForTls10AndSsl30() throws Exception
  {
    for (CipherSuite.PrfInfo prf : new CipherSuite.PrfInfo[] { CipherOps.PRF_PRIMARY, CipherOps.PRF_SECONDARY, CipherOps.PRF_SHARED })
    {
      assertNotNull(prf.createMac(ProtocolVersion.TLS10, new byte[prf.keyLength]));
      assertNotNull(prf.createMac(SSL30, new byte[prf.keyLength]));
    }
  }

  @Test
  void refusesAMacThatTheJceLacks() throws Exception
  {
    CipherSuite.PrfInfo sha256 = new CipherSuite.PrfInfo("SHA256", 32, 32, 64);
    assertNotNull(sha256.createMac(ProtocolVersion.TLS10, new byte[32]));
    // The test expects the JCE to offer the TLS 1.0 HMAC for SHA256 but to lack the SSL 3.0 MAC
    // for it.
    assertThrows(NoSuchAlgorithmException.class, () -> sha256.createMac(SSL30, new byte[32]));
  }
}
