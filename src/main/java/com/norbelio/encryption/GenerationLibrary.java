/*
 * Converts a user id and a score into a 13-character code and back. The nine decimal digits of
 * each number are substituted through per-position tables, and the two results are bit-interleaved
 * with alternating masks. The 64 bits are then written five per character, using an alphabet
 * shuffled once at class load. Decryption undoes these stages in reverse order, so both sides need
 * identical seeds, tables and alphabet.
 */
package com.norbelio.encryption;

public class GenerationLibrary {
	public static final boolean DEBUG = false;

	public static final int TOTAL_VALUE_BASE32 = 32;
	public static final int TOTAL_INT_BIT = 32;
	public static final int TOTAL_BPC = 5;
	public static final int TOTAL_CODE = 13;
	public static final int TOTAL_CODE_WITH_CHECKBITS = 15;

	public static final int MAX_RANGE = 1000000000;
	public static final int TOTAL_NUMBER_DIGIT = 10;

	public static final int TOTAL_DIGIT = 9;
	public static final int[] DIGIT_TABLE = { 10, 100, 1000, 10000, 100000,
			1000000, 10000000, 100000000, 1000000000 };

	public static final int UID = 0;
	public static final int SCORE = 1;
	public static final int MASK1 = 0xAAAAAAAA;
	public static final int MASK2 = 0x55555555;
	public static final int SINGLE_BIT_MARK = 1;

	public static final int[][] UID_TABLE = {
			{ 5, 2, 4, 1, 7, 0, 3, 9, 6, 8, },
			{ 2, 4, 1, 7, 0, 3, 9, 6, 8, 5, },
			{ 4, 1, 7, 0, 3, 9, 6, 8, 5, 2, },
			{ 1, 7, 0, 3, 9, 6, 8, 5, 2, 4, },
			{ 7, 0, 3, 9, 6, 8, 5, 2, 4, 1, },
			{ 0, 3, 9, 6, 8, 5, 2, 4, 1, 7, },
			{ 3, 9, 6, 8, 5, 2, 4, 1, 7, 0, },
			{ 9, 6, 8, 5, 2, 4, 1, 7, 0, 3, },
			{ 6, 8, 5, 2, 4, 1, 7, 0, 3, 9, },
			{ 8, 5, 2, 4, 1, 7, 0, 3, 9, 6, }, };

	public static final int[][] SOURCE_TABLE = {
			{ 7, 4, 5, 2, 3, 6, 1, 8, 9, 0, },
			{ 4, 5, 2, 3, 6, 1, 8, 9, 0, 7, },
			{ 5, 2, 3, 6, 1, 8, 9, 0, 7, 4, },
			{ 2, 3, 6, 1, 8, 9, 0, 7, 4, 5, },
			{ 3, 6, 1, 8, 9, 0, 7, 4, 5, 2, },
			{ 6, 1, 8, 9, 0, 7, 4, 5, 2, 3, },
			{ 1, 8, 9, 0, 7, 4, 5, 2, 3, 6, },
			{ 8, 9, 0, 7, 4, 5, 2, 3, 6, 1, },
			{ 9, 0, 7, 4, 5, 2, 3, 6, 1, 8, },
			{ 0, 7, 4, 5, 2, 3, 6, 1, 8, 9, }, };

	/**
	 * Seeds for the one-time alphabet shuffle; changing them reorders BASE32, and existing codes
	 * then decode differently.
	 */
	public static long seed1 = 1010002406;
	public static long seed2 = 501;
	public static int seed3 = 23;
	public static char BASE32[] = { '4', 'H', 'J', 'K', '9', 'R', 'S', '8',
			'X', 'U', '6', 'E', '7', 'D', 'G', 'W', '2', 'N', 'A', '3', 'Z',
			'B', 'C', 'L', 'F', 'P', 'V', '5', 'Y', 'T', 'Q', 'M', };

	public static String BASE32_STR = null;

	// shuffle the base32 alphabet deterministically from the seeds
	static {
		int index;
		for (int i = 0; i < BASE32.length; i++) {
			// Over 32 passes seed1 drops by 501 * 496 = 248,496 in total, so it stays positive and
			// index always falls in 0..31. Swapping keeps the same 32 characters.
			seed1 -= seed2 * i;
			index = (int) (seed1 % BASE32.length);
			char tmp = BASE32[index];
			BASE32[index] = BASE32[i];
			BASE32[i] = tmp;
			BASE32_STR = new String(BASE32);
		}
	}

	/**
	 * Returns {uid, score}. Input that is not exactly 13 characters, or null (its
	 * NullPointerException is caught), yields {-1, -1}.
	 */
	public static int[] decryption(String encodeMessage) {
		int results[] = { -1, -1 };
		try {
			if (encodeMessage.length() == TOTAL_CODE) {
				results = base32DecodingData32(encodeMessage, BASE32_STR);
				// Undoes the interleave: MASK1 takes uid's alternating bits from the first word
				// and MASK2 takes the rest from the second word.
				int uid = (MASK1 & results[0]) | (MASK2 & results[1]);
				int score = (MASK1 & results[1]) | (MASK2 & results[0]);
				results[0] = decodeNumber(uid, UID_TABLE);
				results[1] = decodeNumber(score, SOURCE_TABLE);
			}
		} catch (Exception e) {
		}
		return results;
	}

	public static String encryption(int uid, int score) {
		String resultStr = null;
		uid = encodeNumber(uid, GenerationLibrary.UID_TABLE);
		score = encodeNumber(score, GenerationLibrary.SOURCE_TABLE);
		int uid_2 = (MASK1 & uid) | (MASK2 & score);
		int score_2 = (MASK1 & score) | (MASK2 & uid);
		int data32[] = { uid_2, score_2 };
		try {
			resultStr = base32Encoding(data32, BASE32_STR);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultStr;
	}

	public static int encodeNumber(int rawnumber, int[][] referTable) {
		int numberResult = 0;
		int position, digit1, digit2;
		if ((rawnumber >= 0) && (rawnumber < MAX_RANGE)) {
			for (int i = (TOTAL_DIGIT - 1); i >= 0; i--) {
				position = DIGIT_TABLE[i];
				digit2 = position / 10;
				// Picks out one decimal digit: for i = 2, position is 1000 and digit2 is 100, so
				// 4567 gives (4567 % 1000) / 100 = 5.
				digit1 = (rawnumber % position) / digit2;
				int temp = referTable[i][digit1];
				numberResult += temp * digit2;
			}
		}
		return numberResult;
	}

	/**
	 * Searches each position's table row for the encoded digit and takes its column. A digit
	 * absent from the row decodes as 0, and out-of-range input returns 0.
	 */
	public static int decodeNumber(int encodeNumber, int[][] referTable) {
		int numberResult = 0;
		int rawnumber = 0;
		int position, digit1, digit2;
		if ((encodeNumber >= 0) && (encodeNumber < MAX_RANGE)) {
			for (int i = (TOTAL_DIGIT - 1); i >= 0; i--) {
				position = DIGIT_TABLE[i];
				digit2 = position / 10;
				digit1 = (encodeNumber % position) / digit2;
				rawnumber = 0;
				for (int j = 0; j < TOTAL_NUMBER_DIGIT; j++) {
					if (referTable[i][j] == digit1) {
						rawnumber = j;
					}
				}
				numberResult += rawnumber * digit2;
			}
		}
		return numberResult;
	}

	/**
	 * Emits 5 bits per character, most significant first. Two ints give 64 bits, so the loop
	 * writes 12 full characters and the last 4 bits become a 13th character with a zero low bit.
	 */
	public static String base32Encoding(int[] data, String alphabet) {
		StringBuffer buf = new StringBuffer();
		int total = 5;
		int bits = 0;
		int thebit = 0;

		try {
			for (int i = 0; i < data.length; i++) {
				for (int j = (TOTAL_INT_BIT - 1); j >= 0; j--) {
					if (total == 0) {
						buf.append(alphabet.charAt(bits));
						bits = 0;
						total = 5;
					}
					thebit = data[i] & (SINGLE_BIT_MARK << j);
					thebit = (thebit >> j);
					total--;
					bits = (bits | (thebit << total));
				}
			}
		} catch (Exception e) {
		}
		buf.append(BASE32[bits]);
		return buf.toString();
	}

	/**
	 * Packs 5 bits per character into 13 * 5 / 32 = 2 ints for a full code; total counts the bits
	 * still free in the current int.
	 */
	public static int[] base32DecodingData32(String code, String alphabet) {
		StringBuffer buf = new StringBuffer();
		int total = 32;
		int bits = 0;
		int bit = 0;
		int thebit = 0;
		int needNumberOfInt = code.length() * 5 / 32;
		int length = 0;
		char chars[] = code.toCharArray();
		int data[] = new int[needNumberOfInt];

		for (int i = 0; i < chars.length; i++) {
			bits = alphabet.indexOf(chars[i]);

			// Splits a character across ints: the 7th character puts 2 bits at the end of the
			// first int and 3 at the top of the second. The 13th character fills the last 4 bits,
			// and its fifth bit is dropped.
			if (total <= 5) {
				int k = 0;
				while (total > 0) {
					thebit = bits & (SINGLE_BIT_MARK << (TOTAL_BPC - k - 1));
					thebit = (thebit >> (TOTAL_BPC - k - 1));
					data[length] |= thebit << (total - 1);
					total--;
					k++;
				}
				length++;
				if (length < needNumberOfInt) {
					total = 32;
					for (bit = k; bit < TOTAL_BPC; bit++) {
						thebit = bits
								& (SINGLE_BIT_MARK << (TOTAL_BPC - bit - 1));
						thebit = (thebit >> (TOTAL_BPC - bit - 1));
						total--;
						data[length] |= thebit << total;
					}
				}
			} else {
				total = total - 5;
				data[length] |= bits << total;
			}
		}
		buf.append(BASE32[bits]);
		return data;
	}
}
