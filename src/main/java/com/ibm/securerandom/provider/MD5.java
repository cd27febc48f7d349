/*
 * Computes MD5 digests as a MessageDigestSpi: input is gathered into a 64-byte buffer, and
 * processBlocks folds each full block into the four chaining words held in state. engineDigest
 * calls processBlocks once more on the buffered tail with an output array, which pads, appends the
 * 64-bit bit count and writes the little-endian result, after which init resets everything. state
 * also carries the running byte count in slots 4 and 5, so buffer, bufferOffset and state must
 * stay consistent; clone and the copy constructor duplicate them together.
 */
package com.ibm.securerandom.provider;

import java.security.DigestException;
import java.security.MessageDigestSpi;

public final class MD5 extends MessageDigestSpi implements Cloneable {

	private static final int DIGEST_LENGTH = 16;
	private static final int BLOCK_LENGTH  = 64;

	/**
	 * Slots 0-3 hold chaining words A-D; slot 4 is the low 32 bits of the byte count of compressed
	 * blocks and slot 5 the carry out of it.
	 */
	private int[] state      = new int[6];
	private byte[] buffer;
	/**
	 * Scratch for the 16 little-endian words of the block being compressed; rewritten per block,
	 * so copies get a fresh array instead of sharing.
	 */
	private int[] words   = new int[16];
	/**
	 * Bytes currently buffered, 0 to 63 after each update; bufferSpace is the room left and is
	 * recomputed from it at the start of every update.
	 */
	private int bufferOffset;
	private int bufferSpace;

	public MD5() {
		super();
		init();
	}

	/**
	 * Copies the state and buffer arrays so the two engines evolve independently; words comes
	 * fresh from this().
	 */
	private MD5(MD5 that) {
		this();
		this.state = that.state.clone();
		this.buffer = that.buffer.clone();
		this.bufferOffset = that.bufferOffset;
		this.bufferSpace = that.bufferSpace;
	}

	public void init() {
		// Standard MD5 initial chaining values; the byte counters start at zero and a new buffer
		// replaces the old one rather than being cleared.
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		state[4] = 0;
		state[5] = 0;
		buffer = new byte[BLOCK_LENGTH];
		bufferOffset = 0;
		bufferSpace = BLOCK_LENGTH;
	}

	@Override
	protected void engineReset() {
		init();
	}

	@Override
	protected int engineGetDigestLength() {
		return DIGEST_LENGTH;
	}

	@Override
	protected synchronized void engineUpdate(byte input) {
		byte[] oneByte = new byte[1];
		oneByte[0] = input;
		engineUpdate(oneByte, 0, 1);
	}

	@Override
	protected synchronized void engineUpdate(byte[] input, int offset, int len) {
		int index = 0;
		// Each pass either fills the buffer to 64 bytes and compresses it, or copies the remainder
		// and stops. Example: with 60 bytes buffered and len 10, 4 bytes complete the block, it is
		// compressed, and the last 6 become the new buffer with bufferOffset 6.
		bufferSpace = BLOCK_LENGTH - bufferOffset;
		while (index < len) {
			if (bufferSpace <= (len - index)) {
				System.arraycopy(input, index + offset, buffer, bufferOffset, bufferSpace);
				processBlocks(buffer, 0, buffer.length, null, 0);
				index += bufferSpace;
				bufferOffset = 0;
				bufferSpace = BLOCK_LENGTH;
			} else {
				System.arraycopy(input, index + offset, buffer, bufferOffset, len - index);
				bufferOffset += (len - index);
				bufferSpace = BLOCK_LENGTH - bufferOffset;
				index = len;
			}
		}
	}

	@Override
	protected byte[] engineDigest() {
		byte[] digest = new byte[DIGEST_LENGTH];
		// Passing an output array makes processBlocks pad the bufferOffset-byte tail and emit the
		// digest instead of updating state.
		processBlocks(buffer, 0, bufferOffset, digest, 0);
		init(); // reset engine
		return digest;
	}

	@Override
	protected int engineDigest(byte[] digest, int offset, int len) throws DigestException {
		byte[] d = new byte[DIGEST_LENGTH];
		processBlocks(buffer, 0, bufferOffset, d, 0);
		// The digest is computed before these checks, and a thrown exception skips init, so the
		// engine is not reset in that case.
		if (len < DIGEST_LENGTH) {
			throw new DigestException(strings[1]);
		}
		if ((digest.length - offset) < DIGEST_LENGTH) {
			throw new DigestException(strings[0]);
		}
		System.arraycopy(d, 0, digest, offset, DIGEST_LENGTH);
		init(); // reset engine
		return DIGEST_LENGTH; // number of bytes
	}

	@Override
	public Object clone() {
		try {
			MD5 md5 = (MD5) super.clone();
			md5.state = state.clone();
			md5.buffer = buffer.clone();
			// words is only scratch, so a fresh array suffices and keeps the clone from sharing it
			// with this engine.
			md5.words = new int[16];
			md5.bufferOffset = bufferOffset;
			md5.bufferSpace = bufferSpace;
			return md5;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Messages for the two DigestException cases in engineDigest, decoded at class load.
	 */
	private static final String[] strings = {
		new String(decodeCharArray(""
		.toCharArray())).intern(),
		new String(decodeCharArray(""
		.toCharArray())).intern()
	};

	/**
	 * XORs each character in place with a key picked by position mod 5 and returns the same array.
	 */
	private static char[] decodeCharArray(char[] chars) {
		for (int i = 0, imax = chars.length; i < imax; i++) {
			final int k;
			switch (i % 5) {
				case 0:
					k = 71;
					break;
				case 1:
					k = 88;
					break;
				case 2:
					k = 37;
					break;
				case 3:
					k = 69;
					break;
				default:
					k = 96;
			}
			chars[i] ^= k;
		}
		return chars;
	}

	/**
	 * Each round helper adds its round function of b, c, d plus the message word and constant to
	 * a, rotates the 32-bit sum left by s via << s and >>> (32 - s), then adds b.
	 */
	private static int roundFF(int a, int b, int c, int d, int Mj, int s, int t) {
		return (((a + ((b & c) | (~b & d)) + Mj + t) << s)
				| ((a + ((b & c) | (~b & d)) + Mj + t) >>> (32 - s))) + b;
	}

	private static int roundGG(int a, int b, int c, int d, int Mj, int s, int t) {
		return (((a + ((b & d) | (c & ~d)) + Mj + t) << s)
				| ((a + ((b & d) | (c & ~d)) + Mj + t) >>> (32 - s))) + b;
	}

	private static int roundHH(int a, int b, int c, int d, int Mj, int s, int t) {
		return (((a + (b ^ c ^ d) + Mj + t) << s)
				| ((a + (b ^ c ^ d) + Mj + t) >>> (32 - s))) + b;
	}

	private static int roundII(int a, int b, int c, int d, int Mj, int s, int t) {
		return (((a + (c ^ (b | ~d)) + Mj + t) << s)
				| ((a + (c ^ (b | ~d)) + Mj + t) >>> (32 - s))) + b;
	}

	/**
	 * With digest null, only whole 16-word blocks are compressed and the result is stored into
	 * state with the added byte count; with an output array the tail is padded and the chaining
	 * words go to digest without being stored.
	 */
	void processBlocks(byte[] data, int offset, int length, byte[] digest, int digestOffset) {
		int a = state[0];
		int b = state[1];
		int c = state[2];
		int d = state[3];
		// Count of full 32-bit words; a tail of length % 4 bytes is picked up by the padding step.
		int wordsLimit = length / 4;
		boolean finished = false;
		boolean outputReady = false;
		while (!finished) {
			int j = 0;
			while ((j < 16) && (wordsLimit > 0)) {
				words[j++] = readWordLE(data, offset);
				wordsLimit--;
				offset += 4;
			}
			// With digest null the loop ends at the first pass lacking 16 whole words, so an
			// update of 64 bytes compresses exactly one block.
			if (j < 16) {
				if (digest != null) {
					if (!outputReady) {
						// The 0x80 marker goes in the byte right after the data, sharing the
						// partial word. Example: 5 buffered bytes give words[0] from bytes 0-3 and
						// words[1] = byte 4 | 0x80 << 8.
						int trailingBytes = length % 4;
						words[j++] = (trailingBytes != 0) ? 
								(readPartialWordLE(data, offset, trailingBytes) | (0x80 << (trailingBytes * 8))) 
								: 0x80;
						// A marker in word 14 leaves no room for the 8-byte length, so word 15 is
						// zeroed and the block compressed; the next pass starts at j = 0 and takes
						// the length branch. Example: 56 buffered bytes fill words 0-13 and put
						// the marker in word 14.
						if (j == 15) {
							words[15] = 0;
						}
						outputReady = true;
					}
					if (j <= 14) {
						while (j < 14) {
							words[j++] = 0;
						}
						// Adds the byte count in state[4] to the tail length; flipping the sign
						// bit on both sides makes < an unsigned compare, so a smaller sum means it
						// wrapped and carries into state[5]. Example: 0xFFFFFFC0 plus 64 wraps to
						// 0, so state[5] grows by one.
						if ((state != null) && ((length += state[4]) ^ 0x80000000) < (state[4] ^ 0x80000000)) {
							state[5] += 1;
						}
						// Bit count is bytes times 8 across two words: the low word is length << 3
						// and the high word takes state[5] << 3 plus the top 3 bits of length.
						// Example: 0x20000000 bytes gives low 0 and high 1.
						words[14] = length << 3;
						words[15] = (state[5] << 3) | (length >>> 29);
						finished = true;
					}
				} else {
					break;
				}
			}
			// Each of aa, dd, cc, bb is saved just before its variable is first overwritten, for
			// the feed-forward additions after the 64 steps.
			int aa = a;
			a = roundFF(a, b, c, d, words[0], 7, 0xd76aa478);
			int dd = d;
			d = roundFF(d, a, b, c, words[1], 12, 0xe8c7b756);
			int cc = c;
			c = roundFF(c, d, a, b, words[2], 17, 0x242070db);
			int bb = b;
			b = roundFF(b, c, d, a, words[3], 22, 0xc1bdceee);
			a = roundFF(a, b, c, d, words[4], 7, 0xf57c0faf);
			d = roundFF(d, a, b, c, words[5], 12, 0x4787c62a);
			c = roundFF(c, d, a, b, words[6], 17, 0xa8304613);
			b = roundFF(b, c, d, a, words[7], 22, 0xfd469501);
			a = roundFF(a, b, c, d, words[8], 7, 0x698098d8);
			d = roundFF(d, a, b, c, words[9], 12, 0x8b44f7af);
			c = roundFF(c, d, a, b, words[10], 17, 0xffff5bb1);
			b = roundFF(b, c, d, a, words[11], 22, 0x895cd7be);
			a = roundFF(a, b, c, d, words[12], 7, 0x6b901122);
			d = roundFF(d, a, b, c, words[13], 12, 0xfd987193);
			c = roundFF(c, d, a, b, words[14], 17, 0xa679438e);
			b = roundFF(b, c, d, a, words[15], 22, 0x49b40821);

			a = roundGG(a, b, c, d, words[1], 5, 0xf61e2562);
			d = roundGG(d, a, b, c, words[6], 9, 0xc040b340);
			c = roundGG(c, d, a, b, words[11], 14, 0x265e5a51);
			b = roundGG(b, c, d, a, words[0], 20, 0xe9b6c7aa);
			a = roundGG(a, b, c, d, words[5], 5, 0xd62f105d);
			d = roundGG(d, a, b, c, words[10], 9, 0x02441453);
			c = roundGG(c, d, a, b, words[15], 14, 0xd8a1e681);
			b = roundGG(b, c, d, a, words[4], 20, 0xe7d3fbc8);
			a = roundGG(a, b, c, d, words[9], 5, 0x21e1cde6);
			d = roundGG(d, a, b, c, words[14], 9, 0xc33707d6);
			c = roundGG(c, d, a, b, words[3], 14, 0xf4d50d87);
			b = roundGG(b, c, d, a, words[8], 20, 0x455a14ed);
			a = roundGG(a, b, c, d, words[13], 5, 0xa9e3e905);
			d = roundGG(d, a, b, c, words[2], 9, 0xfcefa3f8);
			c = roundGG(c, d, a, b, words[7], 14, 0x676f02d9);
			b = roundGG(b, c, d, a, words[12], 20, 0x8d2a4c8a);

			a = roundHH(a, b, c, d, words[5], 4, 0xfffa3942);
			d = roundHH(d, a, b, c, words[8], 11, 0x8771f681);
			c = roundHH(c, d, a, b, words[11], 16, 0x6d9d6122);
			b = roundHH(b, c, d, a, words[14], 23, 0xfde5380c);
			a = roundHH(a, b, c, d, words[1], 4, 0xa4beea44);
			d = roundHH(d, a, b, c, words[4], 11, 0x4bdecfa9);
			c = roundHH(c, d, a, b, words[7], 16, 0xf6bb4b60);
			b = roundHH(b, c, d, a, words[10], 23, 0xbebfbc70);
			a = roundHH(a, b, c, d, words[13], 4, 0x289b7ec6);
			d = roundHH(d, a, b, c, words[0], 11, 0xeaa127fa);
			c = roundHH(c, d, a, b, words[3], 16, 0xd4ef3085);
			b = roundHH(b, c, d, a, words[6], 23, 0x04881d05);
			a = roundHH(a, b, c, d, words[9], 4, 0xd9d4d039);
			d = roundHH(d, a, b, c, words[12], 11, 0xe6db99e5);
			c = roundHH(c, d, a, b, words[15], 16, 0x1fa27cf8);
			b = roundHH(b, c, d, a, words[2], 23, 0xc4ac5665);

			a = roundII(a, b, c, d, words[0], 6, 0xf4292244);
			d = roundII(d, a, b, c, words[7], 10, 0x432aff97);
			c = roundII(c, d, a, b, words[14], 15, 0xab9423a7);
			b = roundII(b, c, d, a, words[5], 21, 0xfc93a039);
			a = roundII(a, b, c, d, words[12], 6, 0x655b59c3);
			d = roundII(d, a, b, c, words[3], 10, 0x8f0ccc92);
			c = roundII(c, d, a, b, words[10], 15, 0xffeff47d);
			b = roundII(b, c, d, a, words[1], 21, 0x85845dd1);
			a = roundII(a, b, c, d, words[8], 6, 0x6fa87e4f);
			d = roundII(d, a, b, c, words[15], 10, 0xfe2ce6e0);
			c = roundII(c, d, a, b, words[6], 15, 0xa3014314);
			b = roundII(b, c, d, a, words[13], 21, 0x4e0811a1);
			a = roundII(a, b, c, d, words[4], 6, 0xf7537e82);
			d = roundII(d, a, b, c, words[11], 10, 0xbd3af235);
			c = roundII(c, d, a, b, words[2], 15, 0x2ad7d2bb);
			b = roundII(b, c, d, a, words[9], 21, 0xeb86d391);

			a += aa;
			b += bb;
			c += cc;
			d += dd;

		}
		if (digest == null) {
			state[0] = a;
			state[1] = b;
			state[2] = c;
			state[3] = d;
			// Same unsigned wrap check as the padding path; length here is this call's byte count,
			// 64 when engineUpdate passes a full buffer.
			if (((length += state[4]) ^ 0x80000000) < (state[4] ^ 0x80000000)) {
				state[5]++;
			}
			state[4] = length;
		} else {
			// Output is little-endian, lowest byte of A first; the initial A 0x67452301 would be
			// written as 01 23 45 67.
			writeWordLE(a, digest, digestOffset, 4);
			writeWordLE(b, digest, digestOffset + 4, 4);
			writeWordLE(c, digest, digestOffset + 8, 4);
			writeWordLE(d, digest, digestOffset + 12, 4);
		}
	}

	/**
	 * Packs nbr bytes little-endian into the low end of an int. Example: bytes 0x01, 0x02 with nbr
	 * 2 give 0x0201. The do-while reads at least one byte; the caller passes only a non-zero
	 * count.
	 */
	static int readPartialWordLE(byte[] bytes, int offset, int nbr) {
		int result = 0;
		int i = 0;
		do {
			result |= (bytes[offset + i] & 0xff) << (i * 8);
		} while (++i < nbr);
		return result;
	}

	private static int readWordLE(byte[] bytes, int offset) {
		return (bytes[offset] & 0xff)
				| ((bytes[offset + 1] & 0xff) << 8)
				| ((bytes[offset + 2] & 0xff) << 16)
				| ((bytes[offset + 3] & 0xff) << 24);
	}

	/**
	 * Writes the low nbr bytes of word, least significant first.
	 */
	private static void writeWordLE(int word, byte[] bytes, int offset, int nbr) {
		int i = 0;
		do {
			bytes[offset + i] = (byte) (word >>> (i * 8));
		} while (++i < nbr);
	}

}
