package com.ibm.jsse2;

/**
 * Decides which debug output is on, from the system property javax.net.debug
 * ("all", or a list of options). The callers print.
 */
final class Debug
{
  private Debug()
  {
  }

  static Debug getInstance(String name)
  {
    return isOn(name) ? new Debug() : null;
  }

  static boolean isOn(String option)
  {
    String options = System.getProperty("javax.net.debug");
    return options != null && (options.indexOf("all") != -1 || options.indexOf(option) != -1);
  }
}
