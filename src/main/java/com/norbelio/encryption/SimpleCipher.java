/*
 * Swaps each decimal digit for a letter from one row of a fixed table, and maps letters back to
 * digits.
 */
package com.norbelio.encryption;

public class SimpleCipher {
	private static final char[][] cipherChar = {
		{ 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'K'},
		{ 'V', 's', 'e', 'Q', 'E', 'F', 'G', 'z', 'b', 'K'},
		{ 'g', 'B', 'P', 'D', 'p', 'F', 'G', 'H', 'l', 'K'},
		{ 'A', '8', 'C', 'P', 'l', 'c', 'G', 'p', 'I', 'z'},
		{ 'A', 'l', 'C', 'D', 'F', 'E', 'G', 'h', 'q', 'z'},
		{ 'A', 'a', 'C', 'G', 'E', 'F', 'D', 'g', 'q', 'K'},
		{ 'A', 'B', 'C', 'D', 'L', 'F', 'G', 'q', 'I', 'w'},
		{ 'Q', 's', 'o', 'D', 'e', 'F', 'G', 'C', 'q', 'K'},
		{ 'B', 'A', 'G', 'D', 'E', 'f', 'C', 'P', 'n', 'm'},
		{ 'k', 'K', 'C', 'D', 'Q', 'F', 'G', 'a', 'j', 'x'},
	};
	
	SimpleCipher() {}

	public String encrypt(String originalMessage, int seed) {
		String result = "";
		// Seeds outside 0..8, including 9, fall back to row 1.
		if(seed >= 9 || seed < 0){
			seed = 1;
		}
		char[] ciChar = cipherChar[seed];
		char[] om = originalMessage.toCharArray();
		for (int i = 0; i < om.length; i++) {
			String tmpStr = new StringBuffer().append(om[i]).toString();
			// Non-digits make parseInt throw NumberFormatException. For "305", the output is the
			// row's entries at columns 3, 0 and 5.
			int tmpInt = Integer.parseInt(tmpStr);
			result += ciChar[tmpInt];
		}
		return result;
	}

	public String decrypte(String encryptedMessage, int seed) {
		String result = "";
		if (seed >= 9 || seed < 0) {
			seed = 1;
		}
		char[] ciChar = cipherChar[seed];
		char[] em = encryptedMessage.toCharArray();
		for (int i = 0; i < em.length; i++) {
			// The first matching column wins, and characters not in the row are skipped.
			for (int o = 0; o < ciChar.length; o++) {
				if (em[i] == ciChar[o]) {
					result += o;
					break;
				}
			}
		}
		return result;
	}
}
