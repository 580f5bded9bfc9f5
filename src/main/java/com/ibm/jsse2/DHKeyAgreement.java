/*
 * Runs one side of a Diffie-Hellman exchange over a fixed group. The constructor picks the prime
 * and generator: one of two built-in pairs, or values the caller supplies. generateKeys creates a
 * key pair, keeps the private key in the instance and exposes the public value Y. computeSecret
 * then combines that private key with the peer's Y to derive the shared secret, so generateKeys
 * must run first. Each lookup of a JCA engine either names the provider held in the string table
 * or, when ProviderPolicy does not fix one, lets the library choose.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLHandshakeException;

import com.ibm.jsse2.util.DHKeyValidator;

final class DHKeyAgreement
{
    /**
     * prime and generator define the group for every key and peer value this instance handles;
     * they are fixed once the constructor returns.
     */
    private BigInteger prime;
    private BigInteger generator;
    /**
     * Set by generateValidKeySpec on each attempt and read only by computeSecret, so it stays null
     * until generateKeys has run.
     */
    private PrivateKey privateKey;
    /**
     * Y of the last key pair that passed validation; null until generateKeys succeeds.
     */
    private BigInteger publicValue;
    /**
     * Retry bound for generateValidKeySpec: with the value 2, key pairs are drawn at most three
     * times (attempts 0, 1 and 2) before the validation failure is rethrown.
     */
    private static int maxAttempts;
    private DHParameterSpec paramSpec;
    private SecureRandom random;
    private static final Debug debug;
    /**
     * The group constants below are parsed as base-16 numbers from entries 10 to 18 of the string
     * table in the static block.
     */
    static final BigInteger defaultPrime;
    static final BigInteger defaultGenerator;
    static final BigInteger prime2;
    static final BigInteger prime3;
    static final BigInteger generator2;
    static final BigInteger prime4;
    static final BigInteger altPrime;
    static final BigInteger altGenerator;
    static final BigInteger prime5;
    /**
     * This initializer is declared before the static block, so it runs first; the static block
     * reads stringTable and would fail if the array were still null.
     */
    private static final String[] stringTable = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};
    
    /**
     * true selects the alternate built-in pair and false the default pair; both are shared static
     * values.
     */
    DHKeyAgreement(final boolean useAltGroup) {
        if (useAltGroup) {
            this.prime = DHKeyAgreement.altPrime;
            this.generator = DHKeyAgreement.altGenerator;
        }
        else {
            this.prime = DHKeyAgreement.defaultPrime;
            this.generator = DHKeyAgreement.defaultGenerator;
        }
    }
    
    /**
     * The supplied prime and generator are stored as given, with no check in this constructor.
     */
    DHKeyAgreement(final BigInteger prime, final BigInteger generator) {
        this.prime = prime;
        this.generator = generator;
    }
    
    /**
     * Returns Y, p and g of a public key. A DHPublicKey is unpacked directly; any other key goes
     * through a KeyFactory. With no fixed provider, that KeyFactory comes from the same provider
     * as the generator that made the key, so the provider can be expected to understand its own
     * key class.
     */
    static DHPublicKeySpec toKeySpec(final PublicKey publicKey, final KeyPairGenerator keyPairGenerator) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        if (publicKey instanceof DHPublicKey) {
            final DHPublicKey dhPublicKey = (DHPublicKey)publicKey;
            final DHParameterSpec params = dhPublicKey.getParams();
            return new DHPublicKeySpec(dhPublicKey.getY(), params.getP(), params.getG());
        }
        KeyFactory keyFactory;
        if (ProviderPolicy.useFixedProvider()) {
            keyFactory = KeyFactory.getInstance(DHKeyAgreement.stringTable[1], DHKeyAgreement.stringTable[3]);
        }
        else {
            keyFactory = KeyFactory.getInstance(DHKeyAgreement.stringTable[1], keyPairGenerator.getProvider());
        }
        if (DHKeyAgreement.debug != null && Debug.isOn(DHKeyAgreement.stringTable[0])) {
            System.out.println(DHKeyAgreement.stringTable[2] + keyFactory.getProvider());
        }
        // Throws InvalidKeySpecException if the chosen provider cannot express this key as a
        // DHPublicKeySpec.
        return keyFactory.getKeySpec(publicKey, DHPublicKeySpec.class);
    }
    
    BigInteger getPrime() {
        return this.prime;
    }
    
    BigInteger getGenerator() {
        return this.generator;
    }
    
    /**
     * Builds the parameter spec, obtains and initializes a KeyPairGenerator, and stores Y of the
     * first generated pair that DHKeyValidator accepts. Any GeneralSecurityException, including a
     * parameter error from initialize, reaches the caller as a RuntimeException.
     */
    void generateKeys(final SecureRandom secureRandom, int bitLength) {
        try {
            // Only 512 is kept as the private value length; any other request is replaced by the
            // prime's size, e.g. a 2048-bit prime with a request of 1024 gives a private value
            // length of 2048.
            if (bitLength != 512) {
                bitLength = this.prime.bitLength();
            }
            final DHParameterSpec spec = new DHParameterSpec(this.prime, this.generator, bitLength);
            KeyPairGenerator keyPairGenerator = null;
            if (ProviderPolicy.useFixedProvider()) {
                keyPairGenerator = KeyPairGenerator.getInstance(DHKeyAgreement.stringTable[1], DHKeyAgreement.stringTable[3]);
            }
            else {
                keyPairGenerator = KeyPairGenerator.getInstance(DHKeyAgreement.stringTable[1]);
            }
            if (DHKeyAgreement.debug != null && Debug.isOn(DHKeyAgreement.stringTable[0])) {
                System.out.println(DHKeyAgreement.stringTable[4] + keyPairGenerator.getProvider());
            }
            keyPairGenerator.initialize(spec);
            if (DHKeyAgreement.debug != null && Debug.isOn(DHKeyAgreement.stringTable[0])) {
                System.out.println(DHKeyAgreement.stringTable[5] + keyPairGenerator.getProvider());
            }
            final DHPublicKeySpec keySpec = this.generateValidKeySpec(keyPairGenerator);
            // Only a loop that never runs yields null; exhausted retries throw instead and land in
            // the catch below.
            if (keySpec == null) {
                throw new RuntimeException(DHKeyAgreement.stringTable[6]);
            }
            this.publicValue = keySpec.getY();
        }
        catch (GeneralSecurityException ex) {
            throw new RuntimeException(DHKeyAgreement.stringTable[6], ex);
        }
    }
    
    BigInteger getPublicValue() {
        return this.publicValue;
    }
    
    /**
     * Derives the shared secret from the peer's public value y, using this instance's prime,
     * generator and stored private key.
     */
    byte[] computeSecret(final BigInteger y, final boolean skipKeyCheck) throws IOException {
        try {
            KeyFactory keyFactory = null;
            if (ProviderPolicy.useFixedProvider()) {
                keyFactory = KeyFactory.getInstance(DHKeyAgreement.stringTable[1], DHKeyAgreement.stringTable[3]);
            }
            else {
                keyFactory = KeyFactory.getInstance(DHKeyAgreement.stringTable[1]);
            }
            if (DHKeyAgreement.debug != null && Debug.isOn(DHKeyAgreement.stringTable[0])) {
                System.out.println(DHKeyAgreement.stringTable[2] + keyFactory.getProvider());
            }
            final DHPublicKeySpec dhPublicKeySpec = new DHPublicKeySpec(y, this.prime, this.generator);
            // When the check is on, an InvalidKeyException is rethrown as SSLHandshakeException.
            // That type is an IOException and not a GeneralSecurityException, so it escapes the
            // catch at the end and reaches the caller as a handshake failure rather than a
            // RuntimeException.
            if (!skipKeyCheck) {
                try {
                    DHKeyValidator.validate(dhPublicKeySpec);
                }
                catch (InvalidKeyException ex) {
                    throw new SSLHandshakeException(ex.getMessage());
                }
            }
            final PublicKey peerKey = keyFactory.generatePublic(dhPublicKeySpec);
            KeyAgreement keyAgreement = null;
            if (ProviderPolicy.useFixedProvider()) {
                keyAgreement = KeyAgreement.getInstance(DHKeyAgreement.stringTable[1], DHKeyAgreement.stringTable[3]);
            }
            else {
                keyAgreement = KeyAgreement.getInstance(DHKeyAgreement.stringTable[1]);
            }
            if (DHKeyAgreement.debug != null && Debug.isOn(DHKeyAgreement.stringTable[0])) {
                System.out.println(DHKeyAgreement.stringTable[7] + keyAgreement.getProvider());
            }
            // Needs the private key from a prior generateKeys call.
            keyAgreement.init(this.privateKey);
            if (DHKeyAgreement.debug != null && Debug.isOn(DHKeyAgreement.stringTable[0])) {
                System.out.println(DHKeyAgreement.stringTable[8] + keyAgreement.getProvider());
            }
            // Two-party exchange: the single peer key is passed as the last phase, after which
            // generateSecret returns the agreed bytes.
            keyAgreement.doPhase(peerKey, true);
            return keyAgreement.generateSecret();
        }
        catch (GeneralSecurityException ex) {
            throw new RuntimeException(DHKeyAgreement.stringTable[9], ex);
        }
    }
    
    /**
     * Generates pairs until one passes DHKeyValidator. An InvalidKeyException on any attempt but
     * the last moves on to a fresh pair; on the last attempt it is rethrown.
     */
    private DHPublicKeySpec generateValidKeySpec(final KeyPairGenerator keyPairGenerator) throws GeneralSecurityException {
        int attempt = 0;
        while (attempt <= DHKeyAgreement.maxAttempts) {
            final KeyPair keyPair = keyPairGenerator.generateKeyPair();
            // Overwritten on every attempt, so the stored private key always belongs to the pair
            // whose public spec is returned.
            this.privateKey = keyPair.getPrivate();
            final DHPublicKeySpec keySpec = toKeySpec(keyPair.getPublic(), keyPairGenerator);
            try {
                DHKeyValidator.validate(keySpec);
                return keySpec;
            }
            catch (InvalidKeyException ex) {
                if (attempt != DHKeyAgreement.maxAttempts) {
                    ++attempt;
                    continue;
                }
                throw ex;
            }
        }
        return null;
    }
    
    static {
        DHKeyAgreement.maxAttempts = 2;
        // Debug output in this class prints only when this instance is non-null and the debug
        // option named by entry 0 of the string table is on.
        debug = Debug.getInstance(decodeString(decodeChars("")));
        defaultPrime = new BigInteger(DHKeyAgreement.stringTable[10], 16);
        defaultGenerator = new BigInteger(DHKeyAgreement.stringTable[16], 16);
        prime2 = new BigInteger(DHKeyAgreement.stringTable[13], 16);
        prime3 = new BigInteger(DHKeyAgreement.stringTable[11], 16);
        generator2 = new BigInteger(DHKeyAgreement.stringTable[17], 16);
        prime4 = new BigInteger(DHKeyAgreement.stringTable[14], 16);
        altPrime = new BigInteger(DHKeyAgreement.stringTable[12], 16);
        altGenerator = new BigInteger(DHKeyAgreement.stringTable[18], 16);
        prime5 = new BigInteger(DHKeyAgreement.stringTable[15], 16);
    }
    
    // Single-character strings get an extra mask before the main decoding step.
    private static char[] decodeChars(final String s) {
        final char[] array = s.toCharArray();
        if (array.length == 1) {
            // A one-character input is thus masked twice at index 0: here, and again by the first
            // key in decodeString.
            array[0] ^= 0x67;
        }
        return array;
    }
    
    // Undoes the XOR masking of the string table with a repeating five-value key.
    private static String decodeString(final char[] array) {
        int n = 0;
        do {
            final int key;
            switch (n % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 103;
                    break;
            }
            if (n < array.length) array[n] = (char)(array[n] ^ key);
            ++n;
        } while (n < array.length);
        // Interning makes equal decoded strings share a single instance.
        return new String(array).intern();
    }
}
