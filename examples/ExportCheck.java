import com.ibm.jsse2.ExportControl;

import javax.net.ssl.SSLContext;

/**
 * Checks the JDK's default socket factory, server socket factory and engine with ExportControl.
 * After the build: java -cp target/classes examples/ExportCheck.java
 */
public class ExportCheck
{
  public static void main(String[] args) throws Exception
  {
    SSLContext context = SSLContext.getDefault();
    check("SSLSocketFactory", () -> ExportControl.checkCipherSuites(context.getSocketFactory()));
    check("SSLServerSocketFactory", () -> ExportControl.checkCipherSuites(context.getServerSocketFactory()));
    check("SSLEngine", () -> ExportControl.checkCipherSuites(context.createSSLEngine()));
  }

  private static void check(String what, Runnable check)
  {
    try
    {
      check.run();
      System.out.println(what + ": accepted");
    }
    catch (RuntimeException e)
    {
      System.out.println(what + ": refused, " + e);
    }
  }
}
