package com.ibm.jsse2;

/**
 * Restricted mode, set by the system property security.restricted=true.
 */
final class SecurityMode
{
  private SecurityMode()
  {
  }

  static boolean isRestricted()
  {
    return Boolean.getBoolean("security.restricted");
  }
}
