/*
 * Random byte generator built on this package's MD5. The state is the digest of the old state
 * followed by each new seed. Every 16-byte output block is the digest of the current state, and
 * that block is then fed back as a seed. An unseeded generator first takes 16 seed bytes from
 * another provider's SecureRandom.
 */
package com.ibm.securerandom.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandomSpi;
import java.security.Security;

public final class SecureRandom extends SecureRandomSpi {

	private static final int BLOCK_LENGTH = 16;

	private final MD5 md5 = new MD5();
	private byte[] state;

	public SecureRandom() {
		super();
	}

	@Override
	protected synchronized void engineSetSeed(byte[] seed) {
		// Later seeds add to the state rather than replace it, so setting the same seed twice
		// gives a different state.
		if (state != null) {
			md5.engineUpdate(state, 0, state.length);
		}
		md5.engineUpdate(seed, 0, seed.length);
		state = md5.engineDigest();
	}

	@Override
	protected synchronized void engineNextBytes(byte[] bytes) {
		if (state == null) {
			engineSetSeed(engineGenerateSeed(BLOCK_LENGTH));
		}
		// For 40 bytes the offsets are 0, 16 and 32, and the last copy takes min(16, 8) = 8 bytes.
		for (int offset = 0; offset < bytes.length; offset += BLOCK_LENGTH) {
			md5.engineUpdate(state, 0, state.length);
			byte[] block = md5.engineDigest();
			System.arraycopy(block, 0, bytes, offset, Math.min(BLOCK_LENGTH, bytes.length - offset));
			engineSetSeed(block); // move the state on
		}
	}

	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		// the seed comes from another provider's generator: the default one may be this provider's
		try {
			for (Provider provider : Security.getProviders()) {
				if (provider instanceof IBMSecureRandom) {
					continue;
				}
				for (Provider.Service service : provider.getServices()) {
					if (service.getType().equals("SecureRandom")) {
						return java.security.SecureRandom.getInstance(service.getAlgorithm(), provider)
								.generateSeed(numBytes);
					}
				}
			}
		} catch (NoSuchAlgorithmException e) {
			// Any lookup failure surfaces as an unchecked ProviderException to the caller of
			// nextBytes or generateSeed.
			throw new ProviderException(e);
		}
		throw new ProviderException("no other SecureRandom provider to seed from");
	}

}
