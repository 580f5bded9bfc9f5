/*
 * Tests ExportControl.checkCipherSuites. A socket factory that lists no suites passes, while the
 * JDK default context's socket factory, server socket factory and engine must each throw a
 * RuntimeException.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class ExportControlTest
{
  @Test
  void acceptsAFactoryThatSupportsNoSuite()
  {
    // The anonymous factory returns empty suite arrays; its createSocket methods only satisfy the
    // abstract class and return null.
    ExportControl.checkCipherSuites(new SSLSocketFactory()
    {
      public String[] getDefaultCipherSuites() { return new String[0]; }
      public String[] getSupportedCipherSuites() { return new String[0]; }
      public Socket createSocket(Socket s, String host, int port, boolean autoClose) { return null; }
      public Socket createSocket(String host, int port) { return null; }
      public Socket createSocket(String host, int port, InetAddress local, int localPort) { return null; }
      public Socket createSocket(InetAddress host, int port) { return null; }
      public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) { return null; }
    });
  }

  @Test
  void refusesTheJdkDefaultsAndGivesTheSameAnswerFromTheCache() throws Exception
  {
    SSLContext context = SSLContext.getDefault();
    assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(context.getSocketFactory()));
    // The call is repeated with the same kind of factory, so the second answer must be a refusal
    // like the first.
    assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(context.getSocketFactory()));
    assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(context.getServerSocketFactory()));
    assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(context.createSSLEngine()));
  }
}
