/*
 * Turns a list of cipher-suite names into a yes/no export-compliance verdict and stops callers
 * with a RuntimeException when the answer is no. A static block first fills a 150-entry string
 * table through two character-XOR helpers; the table supplies the debug option name, the log and
 * error messages, and the names that make up the allowed set. Each public checkCipherSuites
 * overload passes the supported suites of a socket factory, server socket factory or engine to
 * isExportCompliant. That method checks the names against the allowed set and caches the verdict
 * per distinct list.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Holds only static state and static methods, so all checks share one table, one allowed set and
 * one cache for the whole class loader.
 */
public class ExportControl {

	/**
	 * Decoded table filled once in the block below; later code reads it only by fixed index, so a
	 * changed index silently changes which message or allowed name is used.
	 */
	private static final String[] strings;
	static {
			// Index 0 is written by the default case and indexes 1 to 149 by cases 0 to 148, so
			// every slot is filled before the loop ends.
			String[] decoded = new String[150];
			// Starting at -1 matches no numbered case, so the first pass takes the default branch
			// and fills slot 0.
			int state = -1;
			String in = "";
			char[] chars;
	
			// One pass per table slot: decode the current input, store it in the slot chosen by
			// state, then advance state; the loop stops only after case 148.
			while (true) {
				// Decoding runs xorToChars first and then xorToString on its result, and the
				// decoded text becomes both the stored value and the next input until in is reset.
				chars = xorToChars(in);
				in = xorToString(chars);

				// Each numbered case stores into the slot one above its own number and moves state
				// to that slot number, so the cases run strictly in order 0, 1, 2 and so on.
				switch (state) {
				case 0:
					decoded[1] = in;
					state = 1;
					in = "";
					continue;
				case 1:
					decoded[2] = in;
					state = 2;
					in = "";
					continue;
				case 2:
					decoded[3] = in;
					state = 3;
					in = "";
					continue;
				case 3:
					decoded[4] = in;
					state = 4;
					in = "";
					continue;
				case 4:
					decoded[5] = in;
					state = 5;
					in = "";
					continue;
				case 5:
					decoded[6] = in;
					state = 6;
					in = "";
					continue;
				case 6:
					decoded[7] = in;
					state = 7;
					in = "";
					continue;
				case 7:
					decoded[8] = in;
					state = 8;
					in = "";
					continue;
				case 8:
					decoded[9] = in;
					state = 9;
					in = "";
					continue;
				case 9:
					decoded[10] = in;
					state = 10;
					in = "";
					continue;
				case 10:
					decoded[11] = in;
					state = 11;
					in = "";
					continue;
				case 11:
					decoded[12] = in;
					state = 12;
					in = "";
					continue;
				case 12:
					decoded[13] = in;
					state = 13;
					in = "";
					continue;
				case 13:
					decoded[14] = in;
					state = 14;
					in = "";
					continue;
				case 14:
					decoded[15] = in;
					state = 15;
					in = "";
					continue;
				case 15:
					decoded[16] = in;
					state = 16;
					in = "";
					continue;
				case 16:
					decoded[17] = in;
					state = 17;
					in = "";
					continue;
				case 17:
					decoded[18] = in;
					state = 18;
					in = "";
					continue;
				case 18:
					decoded[19] = in;
					state = 19;
					in = "";
					continue;
				case 19:
					decoded[20] = in;
					state = 20;
					in = "";
					continue;
				case 20:
					decoded[21] = in;
					state = 21;
					in = "";
					continue;
				case 21:
					decoded[22] = in;
					state = 22;
					in = "";
					continue;
				case 22:
					decoded[23] = in;
					state = 23;
					in = "";
					continue;
				case 23:
					decoded[24] = in;
					state = 24;
					in = "";
					continue;
				case 24:
					decoded[25] = in;
					state = 25;
					in = "";
					continue;
				case 25:
					decoded[26] = in;
					state = 26;
					in = "";
					continue;
				case 26:
					decoded[27] = in;
					state = 27;
					in = "";
					continue;
				case 27:
					decoded[28] = in;
					state = 28;
					in = "";
					continue;
				case 28:
					decoded[29] = in;
					state = 29;
					in = "";
					continue;
				case 29:
					decoded[30] = in;
					state = 30;
					in = "";
					continue;
				case 30:
					decoded[31] = in;
					state = 31;
					in = "";
					continue;
				case 31:
					decoded[32] = in;
					state = 32;
					in = "";
					continue;
				case 32:
					decoded[33] = in;
					state = 33;
					in = "";
					continue;
				case 33:
					decoded[34] = in;
					state = 34;
					in = "";
					continue;
				case 34:
					decoded[35] = in;
					state = 35;
					in = "";
					continue;
				case 35:
					decoded[36] = in;
					state = 36;
					in = "";
					continue;
				case 36:
					decoded[37] = in;
					state = 37;
					in = "";
					continue;
				case 37:
					decoded[38] = in;
					state = 38;
					in = "";
					continue;
				case 38:
					decoded[39] = in;
					state = 39;
					in = "";
					continue;
				case 39:
					decoded[40] = in;
					state = 40;
					in = "";
					continue;
				case 40:
					decoded[41] = in;
					state = 41;
					in = "";
					continue;
				case 41:
					decoded[42] = in;
					state = 42;
					in = "";
					continue;
				case 42:
					decoded[43] = in;
					state = 43;
					in = "";
					continue;
				case 43:
					decoded[44] = in;
					state = 44;
					in = "";
					continue;
				case 44:
					decoded[45] = in;
					state = 45;
					in = "";
					continue;
				case 45:
					decoded[46] = in;
					state = 46;
					in = "";
					continue;
				case 46:
					decoded[47] = in;
					state = 47;
					in = "";
					continue;
				case 47:
					decoded[48] = in;
					state = 48;
					in = "";
					continue;
				case 48:
					decoded[49] = in;
					state = 49;
					in = "";
					continue;
				case 49:
					decoded[50] = in;
					state = 50;
					in = "";
					continue;
				case 50:
					decoded[51] = in;
					state = 51;
					in = "";
					continue;
				case 51:
					decoded[52] = in;
					state = 52;
					in = "";
					continue;
				case 52:
					decoded[53] = in;
					state = 53;
					in = "";
					continue;
				case 53:
					decoded[54] = in;
					state = 54;
					in = "";
					continue;
				case 54:
					decoded[55] = in;
					state = 55;
					in = "";
					continue;
				case 55:
					decoded[56] = in;
					state = 56;
					in = "";
					continue;
				case 56:
					decoded[57] = in;
					state = 57;
					in = "";
					continue;
				case 57:
					decoded[58] = in;
					state = 58;
					in = "";
					continue;
				case 58:
					decoded[59] = in;
					state = 59;
					in = "";
					continue;
				case 59:
					decoded[60] = in;
					state = 60;
					in = "";
					continue;
				case 60:
					decoded[61] = in;
					state = 61;
					in = "";
					continue;
				case 61:
					decoded[62] = in;
					state = 62;
					in = "";
					continue;
				case 62:
					decoded[63] = in;
					state = 63;
					in = "";
					continue;
				case 63:
					decoded[64] = in;
					state = 64;
					in = "";
					continue;
				case 64:
					decoded[65] = in;
					state = 65;
					in = "";
					continue;
				case 65:
					decoded[66] = in;
					state = 66;
					in = "";
					continue;
				case 66:
					decoded[67] = in;
					state = 67;
					in = "";
					continue;
				case 67:
					decoded[68] = in;
					state = 68;
					in = "";
					continue;
				case 68:
					decoded[69] = in;
					state = 69;
					in = "";
					continue;
				case 69:
					decoded[70] = in;
					state = 70;
					in = "";
					continue;
				case 70:
					decoded[71] = in;
					state = 71;
					in = "";
					continue;
				case 71:
					decoded[72] = in;
					state = 72;
					in = "";
					continue;
				case 72:
					decoded[73] = in;
					state = 73;
					in = "";
					continue;
				case 73:
					decoded[74] = in;
					state = 74;
					in = "";
					continue;
				case 74:
					decoded[75] = in;
					state = 75;
					in = "";
					continue;
				case 75:
					decoded[76] = in;
					state = 76;
					in = "";
					continue;
				case 76:
					decoded[77] = in;
					state = 77;
					in = "";
					continue;
				case 77:
					decoded[78] = in;
					state = 78;
					in = "";
					continue;
				case 78:
					decoded[79] = in;
					state = 79;
					in = "";
					continue;
				case 79:
					decoded[80] = in;
					state = 80;
					in = "";
					continue;
				case 80:
					decoded[81] = in;
					state = 81;
					in = "";
					continue;
				case 81:
					decoded[82] = in;
					state = 82;
					in = "";
					continue;
				case 82:
					decoded[83] = in;
					state = 83;
					in = "";
					continue;
				case 83:
					decoded[84] = in;
					state = 84;
					in = "";
					continue;
				case 84:
					decoded[85] = in;
					state = 85;
					in = "";
					continue;
				case 85:
					decoded[86] = in;
					state = 86;
					in = "";
					continue;
				case 86:
					decoded[87] = in;
					state = 87;
					in = "";
					continue;
				case 87:
					decoded[88] = in;
					state = 88;
					in = "";
					continue;
				case 88:
					decoded[89] = in;
					state = 89;
					in = "";
					continue;
				case 89:
					decoded[90] = in;
					state = 90;
					in = "";
					continue;
				case 90:
					decoded[91] = in;
					state = 91;
					in = "";
					continue;
				case 91:
					decoded[92] = in;
					state = 92;
					in = "";
					continue;
				case 92:
					decoded[93] = in;
					state = 93;
					in = "";
					continue;
				case 93:
					decoded[94] = in;
					state = 94;
					in = "";
					continue;
				case 94:
					decoded[95] = in;
					state = 95;
					in = "";
					continue;
				case 95:
					decoded[96] = in;
					state = 96;
					in = "";
					continue;
				case 96:
					decoded[97] = in;
					state = 97;
					in = "";
					continue;
				case 97:
					decoded[98] = in;
					state = 98;
					in = "";
					continue;
				case 98:
					decoded[99] = in;
					state = 99;
					in = "";
					continue;
				case 99:
					decoded[100] = in;
					state = 100;
					in = "";
					continue;
				case 100:
					decoded[101] = in;
					state = 101;
					in = "";
					continue;
				case 101:
					decoded[102] = in;
					state = 102;
					in = "";
					continue;
				case 102:
					decoded[103] = in;
					state = 103;
					in = "";
					continue;
				case 103:
					decoded[104] = in;
					state = 104;
					in = "";
					continue;
				case 104:
					decoded[105] = in;
					state = 105;
					in = "";
					continue;
				case 105:
					decoded[106] = in;
					state = 106;
					in = "";
					continue;
				case 106:
					decoded[107] = in;
					state = 107;
					in = "";
					continue;
				case 107:
					decoded[108] = in;
					state = 108;
					in = "";
					continue;
				case 108:
					decoded[109] = in;
					state = 109;
					in = "";
					continue;
				case 109:
					decoded[110] = in;
					state = 110;
					in = "";
					continue;
				case 110:
					decoded[111] = in;
					state = 111;
					in = "";
					continue;
				case 111:
					decoded[112] = in;
					state = 112;
					in = "";
					continue;
				case 112:
					decoded[113] = in;
					state = 113;
					in = "";
					continue;
				case 113:
					decoded[114] = in;
					state = 114;
					in = "";
					continue;
				case 114:
					decoded[115] = in;
					state = 115;
					in = "";
					continue;
				case 115:
					decoded[116] = in;
					state = 116;
					in = "";
					continue;
				case 116:
					decoded[117] = in;
					state = 117;
					in = "";
					continue;
				case 117:
					decoded[118] = in;
					state = 118;
					in = "";
					continue;
				case 118:
					decoded[119] = in;
					state = 119;
					in = "";
					continue;
				case 119:
					decoded[120] = in;
					state = 120;
					in = "";
					continue;
				case 120:
					decoded[121] = in;
					state = 121;
					in = "";
					continue;
				case 121:
					decoded[122] = in;
					state = 122;
					in = "";
					continue;
				case 122:
					decoded[123] = in;
					state = 123;
					in = "";
					continue;
				case 123:
					decoded[124] = in;
					state = 124;
					in = "";
					continue;
				case 124:
					decoded[125] = in;
					state = 125;
					in = "";
					continue;
				case 125:
					decoded[126] = in;
					state = 126;
					in = "";
					continue;
				case 126:
					decoded[127] = in;
					state = 127;
					in = "";
					continue;
				case 127:
					decoded[128] = in;
					state = 128;
					in = "";
					continue;
				case 128:
					decoded[129] = in;
					state = 129;
					in = "";
					continue;
				case 129:
					decoded[130] = in;
					state = 130;
					in = "";
					continue;
				case 130:
					decoded[131] = in;
					state = 131;
					in = "";
					continue;
				case 131:
					decoded[132] = in;
					state = 132;
					in = "";
					continue;
				case 132:
					decoded[133] = in;
					state = 133;
					in = "";
					continue;
				case 133:
					decoded[134] = in;
					state = 134;
					in = "";
					continue;
				case 134:
					decoded[135] = in;
					state = 135;
					in = "";
					continue;
				case 135:
					decoded[136] = in;
					state = 136;
					in = "";
					continue;
				case 136:
					decoded[137] = in;
					state = 137;
					in = "";
					continue;
				case 137:
					decoded[138] = in;
					state = 138;
					in = "";
					continue;
				case 138:
					decoded[139] = in;
					state = 139;
					in = "";
					continue;
				case 139:
					decoded[140] = in;
					state = 140;
					in = "";
					continue;
				case 140:
					decoded[141] = in;
					state = 141;
					in = "";
					continue;
				case 141:
					decoded[142] = in;
					state = 142;
					in = "";
					continue;
				case 142:
					decoded[143] = in;
					state = 143;
					in = "";
					continue;
				case 143:
					decoded[144] = in;
					state = 144;
					in = "";
					continue;
				case 144:
					decoded[145] = in;
					state = 145;
					in = "";
					continue;
				case 145:
					decoded[146] = in;
					state = 146;
					in = "";
					continue;
				case 146:
					decoded[147] = in;
					state = 147;
					in = "";
					continue;
				case 147:
					decoded[148] = in;
					state = 148;
					in = "";
					continue;
				// Last slot: unlike the other cases there is no continue, so control leaves the
				// switch and reaches the outer break below.
				case 148:
					decoded[149] = in;
					break;
				// Reached only on the first pass, while state still holds -1.
				default:
					decoded[0] = in;
					state = 0;
					in = "";
					continue;
				}
				// Only case 148 falls through to here, so this is the single exit from the decode
				// loop.
				break;
			}
			
	
			// The static blocks run in textual order, so this assignment must stay above the
			// allowedCipherSuites block and every use in debugLog, or those reads would see a null
			// table.
			strings = decoded;
	}

	/**
	 * Debugging.
	 */
	private final static Debug debug = Debug.getInstance(xorToString(xorToChars("")));

	/**
	 * Cache the results of isExportCompliant.
	 */
	private static Hashtable cipherSuiteCache;

	/**
	 * Prints to standard output only when the Debug instance exists and Debug.isOn accepts the
	 * option name held in slot 9; otherwise the message is dropped.
	 */
	private static void debugLog(String message) {
		if (debug != null && Debug.isOn(strings[9])) {
			System.out.println(message);
		}
	}

	/**
	 * The list of all allowed cipher suites.
	 */
	private static final HashSet allowedCipherSuites;
	static {
		// Depends on the strings table already being filled by the earlier static block. The
		// HashSet drops duplicate names and gives constant-time lookups in isExportCompliant.
		allowedCipherSuites = new HashSet(Arrays.asList(new String[] {
				strings[90], strings[110], strings[130], strings[12],
				strings[31], strings[49], strings[67], strings[86],
				strings[106], strings[126], strings[146], strings[27],
				strings[45], strings[63], strings[81], strings[101],
				strings[121], strings[141], strings[23], strings[41],
				strings[59], strings[77], strings[97], strings[117],
				strings[137], strings[19], strings[38], strings[56],
				strings[74], strings[94], strings[114], strings[134],
				strings[16], strings[35], strings[53], strings[71],
				strings[91], strings[111], strings[131], strings[13],
				strings[32], strings[50], strings[68], strings[87],
				strings[107], strings[127], strings[147], strings[28],
				strings[46], strings[64], strings[82], strings[102],
				strings[122], strings[142], strings[24], strings[42],
				strings[60], strings[78], strings[98], strings[118],
				strings[138], strings[20], strings[39], strings[57],
				strings[75], strings[95], strings[115], strings[135],
				strings[17], strings[36], strings[54], strings[72],
				strings[92], strings[112], strings[132], strings[14],
				strings[33], strings[51], strings[69], strings[88],
				strings[108], strings[128], strings[148], strings[29],
				strings[47], strings[65], strings[83], strings[103],
				strings[123], strings[143], strings[25], strings[43],
				strings[61], strings[79], strings[99], strings[119],
				strings[139], strings[21], strings[40], strings[58],
				strings[76], strings[96], strings[116], strings[136],
				strings[18], strings[37], strings[55], strings[73],
				strings[93], strings[113], strings[133], strings[15],
				strings[34], strings[52], strings[70], strings[89],
				strings[109], strings[129], strings[149], strings[30],
				strings[48], strings[66], strings[84], strings[104],
				strings[124], strings[144], strings[85], strings[105],
				strings[125], strings[145], strings[26], strings[44],
				strings[62], strings[80], strings[100], strings[120],
				strings[140], strings[22] }));
		// Small starting capacity. The Hashtable grows as new distinct suite lists arrive.
		cipherSuiteCache = new Hashtable(5);
	}

	/**
	 * Returns false if any listed name is missing from the allowed set. Otherwise it returns true.
	 * For a non-empty list the verdict is computed once and then served from the cache.
	 */
	private static final boolean isExportCompliant(String[] cipherSuites) {
		// By default allow export if we cannot figure out cipher suites
		boolean result = true;

		debugLog(strings[5]);
		// A null or empty array returns true without touching the cache, so these inputs are never
		// cached.
		if (cipherSuites == null || cipherSuites.length == 0)
			return result;

		// Arrays.asList gives a List whose equals and hashCode depend on its elements, so two
		// separate arrays with the same names in the same order hit the same cache entry. The same
		// names in a different order count as a different key.
		List cipherSuiteList = Arrays.asList(cipherSuites);
		Boolean cached = (Boolean) cipherSuiteCache.get(cipherSuiteList);
		if (cached == null) {
			debugLog(strings[1]);
			// Every name is checked, even after a failure, so each rejected suite gets its own
			// debug line.
			for (int i = 0; i < cipherSuites.length; i++) {
				// The name is upper-cased before lookup, so a name in any letter case matches a
				// set entry that is in upper case. String.toUpperCase() with no argument uses the
				// default locale.
				if (!allowedCipherSuites.contains(cipherSuites[i]
						.toUpperCase())) {
					debugLog(strings[3] + cipherSuites[i]);
					// There is no break here; result only ever moves from true to false. For
					// example, with names {A, X, B} where only X is not allowed, X is logged and
					// the final result is false.
					result = false;			
				}
			}

			// The store is made under the class lock. Two threads that miss on the same list at
			// once both compute the same verdict, and the second put overwrites it with an equal
			// value.
			synchronized (ExportControl.class) {
				cipherSuiteCache.put(cipherSuiteList, result ? Boolean.TRUE
						: Boolean.FALSE);
			}
			// The slot-4 text is inserted only for a false verdict, so compliant and non-compliant
			// outcomes log different messages built from the same pieces.
			debugLog(strings[7]
					+ (result ? new String() : strings[4]) + strings[0]);
		} else {
			// Cache hit: the stored verdict is returned without re-checking the names, so any
			// change to the allowed set after the first check would not reach lists that are
			// already cached.
			result = cached.booleanValue();
			debugLog(strings[2] +
							(result ? new String() : strings[4])
							+ strings[6]);
		}
		return result;
	}

	/**
	 * The check uses the suites the factory supports, not only the ones it has enabled. A null
	 * factory throws NullPointerException when getSupportedCipherSuites is called.
	 */
	public static final void checkCipherSuites(SSLSocketFactory sslSocketFactory) {
		if (!isExportCompliant(sslSocketFactory.getSupportedCipherSuites())) {
			throw new RuntimeException(strings[10]);
		}
	}

	/**
	 * Same check as the socket-factory overload, but a failure throws with the message in slot 11.
	 */
	public static final void checkCipherSuites(
			SSLServerSocketFactory sslServerSocketFactory) {
		if (!isExportCompliant(sslServerSocketFactory.getSupportedCipherSuites())) {
			throw new RuntimeException(strings[11]);
		}
	}

	/**
	 * Engine variant; a failure throws with the message in slot 8. All three overloads share one
	 * cache, so factories and engines that support the same list get the same cached verdict.
	 */
	public static final void checkCipherSuites(SSLEngine sslEngine) {
		if (!isExportCompliant(sslEngine.getSupportedCipherSuites())) {
			throw new RuntimeException(strings[8]);
		}
	}

	// Strings of other than one character are returned unchanged; a single
	// character is XORed with 36.
	private static char[] xorToChars(String s) {
		// toCharArray returns a new array, so the in-place XOR below never changes the caller's
		// String.
		char[] c = s.toCharArray();
		char[] r;
		do {
			r = c;
			// Only single-character input reaches the XOR. Empty and multi-character arrays leave
			// through this return untouched, so the do-while never runs a second time.
			if (c.length != 1) {
				return r;
			}

			c = r;
		} while (c.length == 0);

		// Example: 'A' (65) XOR 36 gives 101, 'e'. After xorToString then XORs position 0 with 48,
		// a single character ends up XORed with 36 ^ 48 = 20 overall.
		c[0] ^= 36;
		return r;
	}

	// XORs every character with a key that cycles through five values.
	private static String xorToString(char[] chars) {
		// passOnce is true for any length except 1. At the top of each outer iteration it makes
		// the loop check whether positions remain before another character is touched; a
		// one-character array skips that check and goes straight to the XOR.
		boolean passOnce = chars.length != 1;
		int off = 0;
		int len = chars.length;

		while (true) {
			if (passOnce) {
				len = len;
				// This is the only exit. An empty array leaves here at once; otherwise the loop
				// exits once off has reached the array length, after each position has been XORed
				// exactly once.
				if (len <= off) {
					break;
				}
				passOnce = false;
				continue;
			}

			char[] c = chars;
			int o = off;

			while (true) {
				int v;

				// The key depends only on the position mod 5: 0→48, 1→126, 2→76, 3→38, 4→36. For
				// example, the characters at positions 0, 5 and 10 all share key 48.
				switch (off % 5) {
				default:
					v = 36;
					break;
				case 1:
					v = 126;
					break;
				case 2:
					v = 76;
					break;
				case 3:
					v = 38;
					break;
				case 0:
					v = 48;
				}

				// Changes the array in place, so the returned String reflects the same array that
				// xorToChars produced.
				c[o] = (char) (c[o] ^ v);
				off++;
				len = len;

				// len is at least 1 whenever this inner loop is entered, so it always breaks after
				// one character. It hands control back to the outer bounds check with passOnce
				// set.
				if (len != 0) {
					passOnce = true;
					break;
				}
				c = chars;
				o = len;
			}
		}

		// Interning makes equal decoded texts share one String instance.
		return new String(chars).intern();
	}
}
