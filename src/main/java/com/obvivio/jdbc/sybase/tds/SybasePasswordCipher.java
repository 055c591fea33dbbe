/*
 * Encrypts a password under an eight-byte salt into 32 bytes. The password is scattered into a
 * 32-slot buffer at a salt-chosen offset. Each eight-word quarter then goes through Feistel-style
 * rounds keyed from CipherTables.keyTable rows that the salt selects. The key table is built once,
 * on first use, from CipherTables.seedTable, and CipherTables.initialized marks it ready.
 */
package com.obvivio.jdbc.sybase.tds;

public class SybasePasswordCipher {

	public SybasePasswordCipher() {
	}

	/**
	 * Salt bytes are read as 0 to 255, and characters keep only their low eight bits.
	 */
	public static byte[] encryptPassword(byte salt[], char password[]) throws Exception {
		short _lsalt[] = new short[salt.length];
		int i = 0;
		for (byte _b : salt)
			_lsalt[i++] = (short) (255 & _b);
		short _lpassword[] = new short[password.length];
		for (int j = 0; j < password.length; j++) {
			_lpassword[j] = (short) (password[j] & 255);
		}
		short cipher[] = encryptBlocks(_lsalt, _lpassword);
		byte bytes[] = new byte[cipher.length];
		i = 0;
		for (short _l : cipher)
			bytes[i++] = (byte) _l;
		return bytes;
	}

	private static short[] encryptBlocks(short salt[], short password[]) throws Exception {
		if (!CipherTables.initialized)
			initTables();
		if (salt.length != 8)
			throw new Exception("Invalid Salt Length");
		// Longer passwords are cut to 30 characters, so each character gets its own one of the 32
		// slots.
		if (password.length > 30) {
			short _lp[] = new short[30];
			System.arraycopy(password, 0, _lp, 0, _lp.length);
			password = _lp;
		}
		short spread[] = spreadSalt(password, salt[0]);
		short result[] = new short[32];
		// Quarter i uses words 8i to 8i+7 and the same key-table columns.
		for (int i = 0; i < 4; i++) {
			short _s[] = new short[8];
			System.arraycopy(spread, i << 3, _s, 0, 8);
			_s = mixKeyTable(_s, i, salt);
			System.arraycopy(_s, 0, result, i << 3, _s.length);
		}

		return result;
	}

	/**
	 * Whitens with subkeys 8 to 11 and folds the first half into the second. It then runs eight
	 * rounds in which right becomes left XOR mixWordsReverse(right, keys[i]) and left takes the
	 * old right. The output is (right, left ^ right), whitened with subkeys 12 to 15.
	 */
	private static short[] feistelRound(short input[], short keys[][]) {
		short inputKey[] = concatQuarters(keys[8], keys[9], keys[10], keys[11]);
		short block[] = new short[input.length];
		System.arraycopy(input, 0, block, 0, input.length);
		block = xorArrays(block, inputKey);
		short zeros[] = { 0, 0, 0, 0 };
		short shifted[] = concatHalves(zeros, block);
		// shifted starts with zeros, so this XOR leaves the first half as is and folds it into the
		// second half.
		short folded[] = xorArrays(block, shifted);
		short left[] = new short[folded.length / 2];
		short right[] = new short[folded.length / 2];
		System.arraycopy(folded, 0, left, 0, folded.length / 2);
		System.arraycopy(folded, folded.length / 2, right, 0, folded.length / 2);
		for (int i = 0; i < 8; i++) {
			short oldRight[] = new short[right.length];
			System.arraycopy(right, 0, oldRight, 0, right.length);
			right = xorArrays(left, mixWordsReverse(right, keys[i]));
			left = oldRight;
		}

		short output[] = concatHalves(right, left);
		short shiftedRight[] = concatHalves(zeros, right);
		output = xorArrays(output, shiftedRight);
		short outputKey[] = concatQuarters(keys[12], keys[13], keys[14], keys[15]);
		output = xorArrays(output, outputKey);
		return output;
	}

	/**
	 * Key row 0 is seed row 0 less a constant. Row 1 is each quarter of seed row 1 run through
	 * feistelRoundInverse under subkeys from the matching quarter of seed row 0. Rows 2 to 255 are
	 * seed row i-1 XOR seed row i.
	 */
	private static void initTables() {
		if (CipherTables.initialized)
			return;
		short keys[][] = new short[16][2];
		short bytes[][] = CipherTables.keyTable;
		for (int i = 0; i < 32; i++)
			bytes[0][i] = (short) (CipherTables.seedTable[0][i] - 87);

		int _ls = 4;
		for (int i = 0; i < _ls; i++) {
			short _s[] = new short[8];
			System.arraycopy(CipherTables.seedTable[0], i << 3, _s, 0, 8);
			keys = deriveSubkeys(_s);
			short _s1[] = new short[8];
			System.arraycopy(CipherTables.seedTable[1], i << 3, _s1, 0, 8);
			_s1 = feistelRoundInverse(_s1, keys);
			int off = i << 3;
			for (short _s2 : _s1)
				bytes[1][off++] = _s2;

		}

		for (int i = 2; i < 256; i++) {
			int j = 0;
			for (; j < _ls; j++) {
				short _lk1[] = new short[8];
				System.arraycopy(CipherTables.seedTable[i - 1], j << 3, _lk1, 0, 8);
				short _lk2[] = new short[8];
				System.arraycopy(CipherTables.seedTable[i], j << 3, _lk2, 0, 8);
				_lk1 = xorArrays(_lk1, _lk2);
				System.arraycopy(_lk1, 0, bytes[i], j << 3, 8);
			}

		}

		CipherTables.initialized = true;
	}

	/**
	 * Mirrors feistelRound with the whitening groups swapped, 12 to 15 in and 8 to 11 out, and
	 * with the round subkeys taken from 7 down to 0.
	 */
	private static short[] feistelRoundInverse(short input[], short keys[][]) {
		short inputKey[] = concatQuarters(keys[12], keys[13], keys[14], keys[15]);
		short block[] = new short[input.length];
		System.arraycopy(input, 0, block, 0, input.length);
		block = xorArrays(block, inputKey);
		short zeros[] = { 0, 0, 0, 0 };
		short shifted[] = concatHalves(zeros, block);
		short folded[] = xorArrays(block, shifted);
		short right[] = new short[folded.length / 2];
		short left[] = new short[folded.length / 2];
		System.arraycopy(folded, folded.length / 2, right, 0, folded.length / 2);
		System.arraycopy(folded, 0, left, 0, folded.length / 2);
		for (int i = 8; i >= 1; i--) {
			short oldRight[] = new short[right.length];
			System.arraycopy(right, 0, oldRight, 0, right.length);
			right = xorArrays(left, mixWordsReverse(right, keys[i - 1]));
			left = oldRight;
		}

		short output[] = concatHalves(right, left);
		short shiftedRight[] = concatHalves(zeros, right);
		output = xorArrays(output, shiftedRight);
		short outputKey[] = concatQuarters(keys[8], keys[9], keys[10], keys[11]);
		output = xorArrays(output, outputKey);
		return output;
	}

	/**
	 * Each of eight steps mixes halves k1 and k2 and stores the four results as subkeys 2i and
	 * 2i+1. It then shifts so that k1 gets k2 and k2 gets the result. feistelRound uses subkeys 0
	 * to 7 for rounds and 8 to 15 for whitening.
	 */
	private static short[][] deriveSubkeys(short key[]) {
		short keys[][] = new short[16][2];
		short k1[] = new short[4];
		System.arraycopy(key, 0, k1, 0, 4);
		short k2[] = new short[4];
		System.arraycopy(key, 4, k2, 0, 4);
		short _b0[] = { 0, 0, 0, 0 };
		for (int i = 0; i < 8; i++) {
			k2 = xorArrays(k2, _b0);
			short mixed[] = mixWords(k1, k2);
			keys[2 * i][0] = mixed[0];
			keys[2 * i][1] = mixed[1];
			keys[2 * i + 1][0] = mixed[2];
			keys[2 * i + 1][1] = mixed[3];
			k1 = k2;
			k2 = mixed;
		}

		return keys;
	}

	private static short[] mixWords(short part[], short key[]) {
		short _ls = (short) (part[0] ^ part[1]);
		short n = (short) (part[2] ^ part[3]);
		short _ls1 = addAndRotate(_ls, (short) (n ^ key[0]), 1);
		short n1 = addAndRotate(n, (short) (_ls1 ^ key[1]), 0);
		short _ls2 = addAndRotate(part[0], (short) (_ls1 ^ key[2]), 0);
		short n2 = addAndRotate(part[3], (short) (n1 ^ key[3]), 1);
		short mixed[] = new short[4];
		mixed[0] = _ls2;
		mixed[1] = _ls1;
		mixed[2] = n1;
		mixed[3] = n2;
		return mixed;
	}

	/**
	 * Unlike mixWords, the two key words are XORed into the inputs before any mixing.
	 */
	private static short[] mixWordsReverse(short part[], short key[]) {
		short _ls = (short) (part[1] ^ key[0] ^ part[0]);
		short n1 = (short) (part[2] ^ key[1] ^ part[3]);
		short _ls1 = addAndRotate(_ls, n1, 1);
		short n = addAndRotate(n1, _ls1, 0);
		short _ls2 = addAndRotate(part[0], _ls1, 0);
		short n2 = addAndRotate(part[3], n, 1);
		short mixed[] = new short[4];
		mixed[0] = _ls2;
		mixed[1] = _ls1;
		mixed[2] = n;
		mixed[3] = n2;
		return mixed;
	}

	// Adds modulo 256 and rotates the resulting byte left by two bits.
	private static short addAndRotate(short s1, short s2, int carry) {
		short _ls = s1;
		_ls = (short) (_ls + s2 + carry);
		_ls = (short) (_ls % 256);
		// Example: 150 + 50 + 0 = 200 (11001000); 200 >> 6 is 3 and (200 << 2) & 255 is 32, giving
		// 35 (00100011).
		short _ls2 = (short) (_ls >> 6);
		_ls = (short) (_ls << 2 & 255);
		_ls2 = (short) (_ls + _ls2);
		return _ls2;
	}

	private static short[] concatHalves(short half[], short _half[]) {
		short entire[] = new short[8];
		entire[0] = half[0];
		entire[1] = half[1];
		entire[2] = half[2];
		entire[3] = half[3];
		entire[4] = _half[0];
		entire[5] = _half[1];
		entire[6] = _half[2];
		entire[7] = _half[3];
		return entire;
	}

	private static short[] xorArrays(short a[], short b[]) {
		short dest[] = new short[a.length];
		for (int i = 0; i < a.length; i++)
			dest[i] = (short) (a[i] ^ b[i]);

		return dest;
	}

	private static short[] concatQuarters(short q1[], short q2[], short q3[], short q4[]) {
		short entire[] = new short[8];
		entire[0] = q1[0];
		entire[1] = q1[1];
		entire[2] = q2[0];
		entire[3] = q2[1];
		entire[4] = q3[0];
		entire[5] = q3[1];
		entire[6] = q4[0];
		entire[7] = q4[1];
		return entire;
	}

	private static short[] mixKeyTable(short input[], int i, short salt[]) {
		// Salt bytes 0 to 255 pick rows 2 to 255; a salt byte of 16 gives row 18.
		int r = salt[0] % 254 + 2;
		short t[] = new short[8];
		for (int n = 0; n < 8; n++)
			t[n] = CipherTables.keyTable[r][(i << 3) + n];

		short keys[][] = deriveSubkeys(t);
		input = feistelRound(input, keys);
		for (int j = 0; j < 8; j++)
			if (setBitAt(salt[j], j + 1) != 0) {
				r = 3 * (salt[j] + j) % 254 + 2;
				t = new short[8];
				for (int k = 0; k < 8; k++)
					t[k] = CipherTables.keyTable[r][(i << 3) + k];

				keys = deriveSubkeys(t);
				input = feistelRound(input, keys);
			} else {
				input = xorWithSeed(input, salt[j]);
			}

		return input;
	}

	/**
	 * Each output word is the seed XORed with every input word up to and including it.
	 */
	private static short[] xorWithSeed(short input[], short seed) {
		short output[] = new short[8];
		output[0] = (short) (seed ^ input[0]);
		for (int i = 1; i < 8; i++)
			output[i] = (short) (output[i - 1] ^ input[i]);

		return output;
	}

	private static int setBitAt(short seed, int pos) {
		// Parses as seed & (1 << (8 - pos)), so pos 1 tests 0x80 and pos 8 tests 0x01.
		return seed & 1 << 8 - pos;
	}

	/**
	 * Unused slots keep the fill 92. Character i lands in slot (seed + i) % 32, so seed 30 fills
	 * slots 30, 31, then 0.
	 */
	private static short[] spreadSalt(short password[], short seed) {
		short padding[] = new short[32];
		for (int i = 0; i < 32; i++)
			padding[i] = 92;

		for (int i = 0; i < password.length; i++)
			padding[(seed + i) % 32] = password[i];

		return padding;
	}
}
