/*
 * Builds a fixed registry of cipher suites when the class loads. Each suite is indexed by its
 * two-byte code, and usable suites are also indexed by name; lookups go through forName and
 * forCode. Each registered suite combines a key exchange, a bulk cipher and a PRF chosen by its
 * name suffix. Its usable flag folds in the restricted security mode, read once at startup. Cipher
 * availability is checked lazily: isUsable asks the bulk cipher, which for one cipher probes the
 * installed crypto policy and caches the answer. compareTo orders suites by descending priority.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Instances are immutable after construction; the key exchange, cipher and PRF constants used
 * unqualified here come from CipherOps.
 */
final class CipherSuite implements Comparable, CipherOps
{
  /**
   * Read once in the static block before any suite is built, because the constructor folds it into
   * usable; forName queries SecurityMode again on each call.
   */
  private static final boolean restrictedMode;
  static final int majorVersion = 1;
  /**
   * Packs the major version into the high byte, so (1 << 8) + 44 evaluates to 300.
   */
  static final int defaultVersion = (majorVersion << 8) + 44;
  static final boolean enabledByDefault = false;
  /**
   * Keyed by Integer id and holding every registered and placeholder suite, while byName holds
   * only usable suites, so a name lookup never finds an unusable one.
   */
  private static final Map byCode;
  private static final Map byName;
  static final CipherSuite nullSuite;
  static final CipherSuite renegotiationInfoScsv;
  /**
   * Declared before the static block so this initializer runs first; the constructor and register
   * read entries from it while the block is still running.
   */
  private static final String[] strings = new String[]{ decryptString(xorChars("")), decryptString(xorChars("")),
      decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
      decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
      decryptString(xorChars("")), decryptString(xorChars("")),
      decryptString(xorChars("")), decryptString(xorChars("")) };

  static
  {
    // Must be set before the first register call, since every constructor call reads it.
    restrictedMode = SecurityMode.isRestricted();

    byCode = new HashMap();
    byName = new HashMap();

    // The first two entries are not useful, so they land only in byCode; that is why nullSuite and
    // renegotiationInfoScsv are fetched with forCode below rather than forName.
    register(decryptString(xorChars("")), 0x0000, 0x0001, KEY_EXCHANGE_NULL, CIPHER_NULL, false, false);

    register(decryptString(xorChars("")), 0x00FF, 0x0002, KEY_EXCHANGE_NULL, CIPHER_NULL, false, false);

    // Arguments are name, two-byte id, priority, key exchange, bulk cipher, useful flag and secure
    // flag; with restricted mode on, only suites marked secure can be usable. Priorities fall down
    // the list, so 0x03B6 here sorts ahead of 0x033E.
    register(decryptString(xorChars("")), 0x0004, 0x03B6, KEY_EXCHANGE_RSA, CIPHER_RC4_128, true, false);
    register(decryptString(xorChars("")), 0x0005, 0x03AC, KEY_EXCHANGE_RSA, CIPHER_RC4_128, true, false);

    register(decryptString(xorChars("")), 0x002F, 0x033E, KEY_EXCHANGE_RSA, CIPHER_AES_128, true, true);
    register(decryptString(xorChars("")), 0x0035, 0x033C, KEY_EXCHANGE_RSA, CIPHER_AES_256, true, true);
    register(decryptString(xorChars("")), 0x0033, 0x0339, KEY_EXCHANGE_DHE_RSA, CIPHER_AES_128, true, true);
    register(decryptString(xorChars("")), 0x0039, 0x0337, KEY_EXCHANGE_DHE_RSA, CIPHER_AES_256, true, true);
    register(decryptString(xorChars("")), 0x0032, 0x0334, KEY_EXCHANGE_DHE_DSS, CIPHER_AES_128, true, true);
    register(decryptString(xorChars("")), 0x0038, 0x0332, KEY_EXCHANGE_DHE_DSS, CIPHER_AES_256, true, true);

    register(decryptString(xorChars("")), 0x000A, 0x028A, KEY_EXCHANGE_RSA, CIPHER_3DES, true, true);
    register(decryptString(xorChars("")), 0xFEFF, 0x0285, KEY_EXCHANGE_RSA, CIPHER_3DES, true, true);
    register(decryptString(xorChars("")), 0x0016, 0x0280, KEY_EXCHANGE_DHE_RSA, CIPHER_3DES, true, true);
    register(decryptString(xorChars("")), 0x0013, 0x0276, KEY_EXCHANGE_DHE_DSS, CIPHER_3DES, true, true);

    register(decryptString(xorChars("")), 0x0066, 0x0258, KEY_EXCHANGE_DHE_DSS, CIPHER_RC4_128, true, false);

    register(decryptString(xorChars("")), 0x0009, 0x0226, KEY_EXCHANGE_RSA, CIPHER_DES, true, false);
    register(decryptString(xorChars("")), 0xFEFE, 0x0221, KEY_EXCHANGE_RSA, CIPHER_DES, true, false);
    register(decryptString(xorChars("")), 0x0015, 0x021C, KEY_EXCHANGE_DHE_RSA, CIPHER_DES, true, false);
    register(decryptString(xorChars("")), 0x0012, 0x0212, KEY_EXCHANGE_DHE_DSS, CIPHER_DES, true, false);

    register(decryptString(xorChars("")), 0x0003, 0x015E, KEY_EXCHANGE_RSA_EXPORT, CIPHER_RC4_40, true, false);
    register(decryptString(xorChars("")), 0x0008, 0x0154, KEY_EXCHANGE_RSA_EXPORT, CIPHER_DES_40, true, false);
    register(decryptString(xorChars("")), 0x0006, 0x0151, KEY_EXCHANGE_RSA_EXPORT, CIPHER_RC2_40, true, false);
    register(decryptString(xorChars("")), 0x0014, 0x014F, KEY_EXCHANGE_DHE_RSA, CIPHER_DES_40, true, false);
    register(decryptString(xorChars("")), 0x0011, 0x014A, KEY_EXCHANGE_DHE_DSS, CIPHER_DES_40, true, false);

    register(decryptString(xorChars("")), 0x0020, 0x0064, KEY_EXCHANGE_KRB5, CIPHER_RC4_128, true, false);
    register(decryptString(xorChars("")), 0x0024, 0x005A, KEY_EXCHANGE_KRB5, CIPHER_RC4_128, true, false);

    register(decryptString(xorChars("")), 0x001F, 0x0050, KEY_EXCHANGE_KRB5, CIPHER_3DES, true, false);
    register(decryptString(xorChars("")), 0x0023, 0x004B, KEY_EXCHANGE_KRB5, CIPHER_3DES, true, false);

    register(decryptString(xorChars("")), 0x001E, 0x0046, KEY_EXCHANGE_KRB5, CIPHER_DES, true, false);
    register(decryptString(xorChars("")), 0x0022, 0x0041, KEY_EXCHANGE_KRB5, CIPHER_DES, true, false);

    register(decryptString(xorChars("")), 0x0028, 0x003C, KEY_EXCHANGE_KRB5_EXPORT, CIPHER_RC4_40, true, false);
    register(decryptString(xorChars("")), 0x002B, 0x0032, KEY_EXCHANGE_KRB5_EXPORT, CIPHER_RC4_40, true, false);

    register(decryptString(xorChars("")), 0x0026, 0x0028, KEY_EXCHANGE_KRB5_EXPORT, CIPHER_DES_40, true, false);
    register(decryptString(xorChars("")), 0x0029, 0x001E, KEY_EXCHANGE_KRB5_EXPORT, CIPHER_DES_40, true, false);

    register(decryptString(xorChars("")), 0x0001, 0x00FA, KEY_EXCHANGE_RSA, CIPHER_NULL, true, false);
    register(decryptString(xorChars("")), 0x0002, 0x00F0, KEY_EXCHANGE_RSA, CIPHER_NULL, true, false);

    register(decryptString(xorChars("")), 0x0034, 0x00BE, KEY_EXCHANGE_DH_ANON, CIPHER_AES_128, true, true);
    register(decryptString(xorChars("")), 0x003A, 0x00B9, KEY_EXCHANGE_DH_ANON, CIPHER_AES_256, true, true);

    register(decryptString(xorChars("")), 0x0018, 0x00B6, KEY_EXCHANGE_DH_ANON, CIPHER_RC4_128, true, false);

    register(decryptString(xorChars("")), 0x001B, 0x00B4, KEY_EXCHANGE_DH_ANON, CIPHER_3DES, true, true);

    register(decryptString(xorChars("")), 0x001A, 0x0096, KEY_EXCHANGE_DH_ANON, CIPHER_DES, true, false);

    register(decryptString(xorChars("")), 0x0017, 0x0082, KEY_EXCHANGE_DH_ANON, CIPHER_RC4_40, true, false);

    register(decryptString(xorChars("")), 0x0019, 0x0078, KEY_EXCHANGE_DH_ANON, CIPHER_DES_40, true, false);

    // Reserves these ids in byCode with no key exchange or cipher, so forCode returns a named but
    // unusable suite, and a later register of the same id would throw.
    registerUnknown(decryptString(xorChars("")), 0x0007);
    registerUnknown(decryptString(xorChars("")), 0x000B);
    registerUnknown(decryptString(xorChars("")), 0x000C);
    registerUnknown(decryptString(xorChars("")), 0x000D);
    registerUnknown(decryptString(xorChars("")), 0x000E);
    registerUnknown(decryptString(xorChars("")), 0x000F);
    registerUnknown(decryptString(xorChars("")), 0x0010);
    registerUnknown(decryptString(xorChars("")), 0x001C);
    registerUnknown(decryptString(xorChars("")), 0x001D);

    registerUnknown(decryptString(xorChars("")), 0x0062);
    registerUnknown(decryptString(xorChars("")), 0x0063);
    registerUnknown(decryptString(xorChars("")), 0x0064);
    registerUnknown(decryptString(xorChars("")), 0x0065);

    registerUnknown(decryptString(xorChars("")), 0xFFE0);
    registerUnknown(decryptString(xorChars("")), 0xFFE1);

    registerUnknown(decryptString(xorChars("")), 0x0021);
    registerUnknown(decryptString(xorChars("")), 0x0025);
    registerUnknown(decryptString(xorChars("")), 0x0027);
    registerUnknown(decryptString(xorChars("")), 0x002A);

    // forCode(0x00, 0x00) builds id 0 and forCode(0x00, 0xFF) builds 0x00FF, both registered
    // above, so these return the shared instances rather than fresh placeholders.
    nullSuite = forCode(0x00, 0x00);
    renegotiationInfoScsv = forCode(0x00, 0xFF);
  }

  final String name;
  /**
   * The two code bytes packed as high << 8 | low.
   */
  final int id;
  /**
   * Read only by compareTo; larger values sort first.
   */
  final int priority;
  final boolean usable;
  final KeyExchange keyExchange;
  final BulkCipher bulkCipher;
  /**
   * Null for placeholders built by the two-argument constructor.
   */
  final PrfInfo prf;
  final boolean aead;

  /**
   * The PRF is chosen from the first matching name suffix, tested in a fixed order; a name
   * matching none throws, which during static initialization would abort class loading. bulkCipher
   * is dereferenced immediately, so it must not be null.
   */
  private CipherSuite(String name, int id, int priority, KeyExchange keyExchange,
                      BulkCipher bulkCipher, boolean useful, boolean secure)
  {
    this.name = name;
    this.id = id;
    this.priority = priority;
    this.keyExchange = keyExchange;
    this.bulkCipher = bulkCipher;
    this.aead = this.bulkCipher.aead;

    if (name.endsWith(strings[8]))
    {
      prf = PRF_PRIMARY;
    }
    else if (name.endsWith(strings[5]))
    {
      prf = PRF_SECONDARY;
    }
    else if (name.endsWith(strings[7]))
    {
      prf = PRF_SHARED;
    }
    else if (name.endsWith(strings[4]))
    {
      prf = PRF_SHARED;
    }
    else
    {
      throw new IllegalArgumentException(strings[6] + name);
    }

    // Example: a suite with useful true, a signed key exchange and a usable cipher but secure
    // false is usable in normal mode and unusable in restricted mode.
    usable = (useful && keyExchange.signed && bulkCipher.usable && (!restrictedMode || secure));
  }

  /**
   * Builds a placeholder for an id with no real suite: no parts, priority zero and never usable.
   */
  private CipherSuite(String name, int id)
  {
    this.name = name;
    this.id = id;
    usable = false;
    priority = 0;
    keyExchange = null;
    bulkCipher = null;
    prf = null;
    aead = false;
  }

  /**
   * Combines the fixed usable flag with the bulk cipher's runtime check, which for one cipher may
   * probe the crypto policy on first call.
   */
  boolean isUsable()
  {
    return usable && bulkCipher.isAvailable();
  }

  /**
   * True when the protocol version is at or above the minimum; below it, only suites whose cipher
   * is neither CIPHER_AES_128 nor CIPHER_AES_256 pass.
   */
  boolean isAvailableFor(ProtocolVersion protocolVersion)
  {
    return protocolVersion.version >= ProtocolVersion.minimum.version ||
        (bulkCipher != CIPHER_AES_128 && bulkCipher != CIPHER_AES_256);
  }

  /**
   * Subtracts this priority from the other's, so a higher priority yields a negative result and
   * sorts earlier: comparing priority 0x03B6 (950) against 0x033E (830) gives 830 - 950 = -120.
   */
  public int compareTo(Object object)
  {
    return ((CipherSuite)object).priority - priority;
  }

  public String toString()
  {
    return name;
  }

  /**
   * Resolves a name to a usable suite or throws IllegalArgumentException; null is rejected before
   * any lookup.
   */
  static CipherSuite forName(String name)
  {
    if (name == null)
    {
      throw new IllegalArgumentException(strings[13]);
    }
    else if (name.startsWith(strings[9]))
    {
      // A name starting with strings[9] has its first three characters replaced by strings[11], so
      // both spellings reach the same byName entry.
      name = strings[11] + name.substring(3);
    }

    CipherSuite cipherSuite = (CipherSuite)byName.get(name);
    if (cipherSuite == null || !cipherSuite.usable)
    {
      // Restricted mode is read again here only to add a suffix to the error message.
      String suffix = SecurityMode.isRestricted() ? strings[10] : "";
      throw new IllegalArgumentException(strings[12] + name + suffix);
    }

    return cipherSuite;
  }

  /**
   * Each argument is masked to its low eight bits, so sign-extended bytes still work:
   * forCode(0x00, -1) yields id 0x00FF. An unregistered id gives a new, unusable suite named from
   * both bytes in unpadded hex, e.g. 0x0A and 0x03 give "a" and "3" between the prefix strings;
   * every such call creates a new instance.
   */
  static CipherSuite forCode(int byte1, int byte2)
  {
    int high = byte1 & 255;
    int low = byte2 & 255;
    int id = high << 8 | low;
    CipherSuite cipherSuite = (CipherSuite)byCode.get(Integer.valueOf(id));
    if (cipherSuite == null)
    {
      cipherSuite = new CipherSuite(strings[2] + Integer.toString(high, 16) +
                                    strings[3] + Integer.toString(low, 16), id);
    }

    return cipherSuite;
  }

  /**
   * Contains only usable suites, because register adds nothing else to byName; the returned
   * collection is the map's live view.
   */
  static Collection values()
  {
    return byName.values();
  }

  /**
   * Throws RuntimeException on a repeated id, and on a repeated name among usable suites; unusable
   * suites are stored only in byCode.
   */
  private static void register(String name, int id, int priority, KeyExchange keyExchange,
                               BulkCipher bulkCipher, boolean useful, boolean secure)
  {
    CipherSuite cipherSuite = new CipherSuite(name, id, priority, keyExchange,
                                              bulkCipher, useful, secure);

    if (byCode.put(Integer.valueOf(id), cipherSuite) != null)
    {
      throw new RuntimeException(strings[1] + id + strings[0] + name);
    }

    if (cipherSuite.usable && byName.put(name, cipherSuite) != null)
    {
      throw new RuntimeException(strings[1] + id + strings[0] + name);
    }
  }

  /**
   * Adds a placeholder by id only; a repeated id throws just as in register.
   */
  private static void registerUnknown(String name, int id)
  {
    CipherSuite cipherSuite = new CipherSuite(name, id);
    if (byCode.put(Integer.valueOf(id), cipherSuite) != null)
    {
      throw new RuntimeException(strings[1] + id + strings[0] + name);
    }
  }

  // Only single-character strings get their first character masked; others are returned unchanged.
  private static char[] xorChars(String s)
  {
    char[] chars = s.toCharArray();
    int length;
    do
    {
      length = chars.length;
      if (length != 1)
        return chars;
    }
    while (length == 0);
    chars[0] ^= (char)42;
    return chars;
  }

  // Unmasks every character with a repeating five-value key.
  private static String decryptString(char[] chars)
  {
    int i = 0;
    do
    {
      int j;
      switch (i % 5)
      {
        case 0:
          j = 12;
          break;
        case 1:
          j = 6;
          break;
        case 2:
          j = 52;
          break;
        case 3:
          j = 53;
          break;
        default:
          j = 42;
          break;
      }
      // The do-while body runs once even for an empty array, so this bound check keeps it from
      // indexing past the end.
      if (i < chars.length) chars[i] ^= (char)j;
      i++;
    }
    while (i < chars.length);

    // Interning makes equal results share one String instance.
    return new String(chars).intern();
  }

  /**
   * Pairs a name with a signed flag; a suite whose key exchange is not signed is never usable.
   */
  static final class KeyExchange
  {
    final String name;
    final boolean signed;

    KeyExchange(String name, boolean signed)
    {
      this.name = name;
      this.signed = signed;
    }

    public String toString()
    {
      return name;
    }
  }

  /**
   * Describes a bulk cipher's key, block and expanded key sizes and whether it is AEAD;
   * availability answers are cached per instance in a shared map.
   */
  static final class BulkCipher
  {
    private static final Map availabilityCache;
    private static final String[] cipherStrings;
    final String name;
    final boolean usable;
    final int keySize;
    final int blockSize;
    final int expandedKeySize;
    final boolean aead;

    /**
     * AEAD form, where the expanded key size is given separately from the key size.
     */
    BulkCipher(String name, int keySize, int expandedKeySize, int blockSize, boolean usable)
    {
      this.name = name;
      this.keySize = keySize;
      this.blockSize = blockSize;
      this.usable = usable;

      this.expandedKeySize = expandedKeySize;
      aead = true;
    }

    /**
     * Non-AEAD form, where the expanded key size equals the key size.
     */
    BulkCipher(String name, int keySize, int blockSize, boolean usable)
    {
      this.name = name;
      this.keySize = keySize;
      this.blockSize = blockSize;
      this.usable = usable;

      expandedKeySize = keySize;
      aead = false;
    }

    /**
     * Delegates to PaddedCipher.create, passing this cipher's parameters along with the version,
     * key material and direction.
     */
    PaddedCipher createCipher(ProtocolVersion protocolVersion, byte[] keyMaterial,
                              byte[] clientSeed, boolean forEncryption) throws NoSuchAlgorithmException
    {
      return PaddedCipher.create(protocolVersion, this, keyMaterial, clientSeed, forEncryption);
    }

    /**
     * Only CIPHER_AES_256 goes through the policy probe; every other cipher counts as available
     * whenever its usable flag is set.
     */
    boolean isAvailable()
    {
      return usable &&
          ((this == CipherOps.CIPHER_AES_256) ? checkAvailable(this) : true);
    }

    static synchronized void initialize()
    {
    }

    // Caches whether the cipher can be created under the installed crypto policy.
    private static synchronized boolean checkAvailable(BulkCipher bulkCipher)
    {
      // The class lock serializes access to the cache map; the first answer computed for a cipher
      // is stored and reused.
      Boolean available = (Boolean)availabilityCache.get(bulkCipher);
      if (available == null)
      {
        // keySize is in bytes, so 32 bytes becomes 256 bits and passes the greater-than-128 test.
        int keyBits = bulkCipher.keySize * 8;
        if (keyBits > 128 &&
            bulkCipher.name.equalsIgnoreCase(cipherStrings[1]))
        {
          try
          {
            // A policy limit below the needed bits, e.g. 128 against 256, marks the cipher
            // unavailable; any exception from the query does the same.
            if (Cipher.getMaxAllowedKeyLength(cipherStrings[2]) < keyBits)
              available = Boolean.FALSE;
          }
          catch (Exception e)
          {
            available = Boolean.FALSE;
          }
        }
        // Still null means the policy check was skipped or passed, so the cipher is actually built
        // with new key and IV arrays sized from expandedKeySize and blockSize; a missing algorithm
        // marks it unavailable.
        if (available == null)
        {
          PaddedCipher paddedCipher = null;
          try
          {
            byte[] key = new byte[bulkCipher.expandedKeySize];
            byte[] iv = new byte[bulkCipher.blockSize];
            paddedCipher = bulkCipher.createCipher(ProtocolVersion.latest, key, iv, true);
            available = Boolean.TRUE;
          }
          catch (NoSuchAlgorithmException e)
          {
            available = Boolean.FALSE;
          }
          if (paddedCipher != null)
            paddedCipher.doFinal(cipherStrings[0].getBytes());
        }
        // Stores FALSE as well as TRUE, so a failed probe is not repeated.
        availabilityCache.put(bulkCipher, available);
      }
      return available.booleanValue();
    }

    public String toString()
    {
      return name;
    }

    // Unmasks every character with a repeating five-value key.
    private static String decode(char[] chars)
    {
      int i = 0;
      do
      {
        int j;
        switch (i % 5)
        {
          case 0:
            j = 16;
            break;
          case 1:
            j = 2;
            break;
          case 2:
            j = 106;
            break;
          case 3:
            j = 98;
            break;
          default:
            j = 59;
            break;
        }
        // Same bound guard as in decryptString, for an empty array.
        if (i < chars.length) chars[i] ^= (char)j;
        i++;
      }
      while (i < chars.length);

      return new String(chars).intern();
    }

    /**
     * Fills cipherStrings before checkAvailable can read them; the cache starts with capacity 8.
     */
    static
    {
      String[] decoded = new String[3];

      decoded[0] = decode("".toCharArray());
      decoded[1] = decode("".toCharArray());
      decoded[2] = decode("".toCharArray());

      cipherStrings = decoded;
      availabilityCache = new HashMap(8);
    }
  }

  /**
   * Holds a PRF's name, digest length, key length and block size; each full suite gets one shared
   * instance chosen by its name suffix.
   */
  static final class PrfInfo
  {
    final String name;
    final int digestLength;
    final int keyLength;
    final int blockSize;

    PrfInfo(String name, int digestLength, int keyLength, int blockSize)
    {
      this.name = name;
      this.digestLength = digestLength;
      this.keyLength = keyLength;
      this.blockSize = blockSize;
    }

    /**
     * Builds a MacGenerator from these parameters, the given protocol version and the key
     * material.
     */
    MacGenerator createMac(ProtocolVersion protocolVersion, byte[] keyMaterial) throws NoSuchAlgorithmException
    {
      return new MacGenerator(this, protocolVersion, keyMaterial);
    }

    public String toString()
    {
      return name;
    }
  }
}
