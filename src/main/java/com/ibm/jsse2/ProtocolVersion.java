/*
 * Holds a version as one int, e.g. TLS 1.0 is 0x0301 (major 3, minor 1); minimum, latest and
 * DEFAULT all name it.
 */
package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version, as major << 8 | minor.
 */
final class ProtocolVersion
{
  static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301);
  static final ProtocolVersion minimum = TLS10;
  static final ProtocolVersion latest = TLS10;
  static final ProtocolVersion DEFAULT = TLS10;

  final int version;

  ProtocolVersion(int version)
  {
    this.version = version;
  }
}
