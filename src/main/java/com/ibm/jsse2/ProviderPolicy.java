package com.ibm.jsse2;

/**
 * Decides whether crypto services come from one fixed provider.
 */
final class ProviderPolicy
{
  private ProviderPolicy()
  {
  }

  static boolean useFixedProvider()
  {
    return SecurityMode.isRestricted();
  }
}
