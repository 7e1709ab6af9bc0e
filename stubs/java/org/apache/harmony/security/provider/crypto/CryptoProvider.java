/*
 * Stand-in for the Android platform's "Crypto" security provider, which Android 7 dropped and a
 * JVM never had. spring-android-auth's AndroidEncryptors (used by the app's SocialConnections)
 * asks it for SHA1PRNG; this one hands out the JVM's own SHA1PRNG. It is registered by the
 * security properties file stubs/crypto.security (-Djava.security.properties=...).
 */
package org.apache.harmony.security.provider.crypto;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public final class CryptoProvider extends Provider {

    public CryptoProvider() {
        super("Crypto", "1.0", "SHA1PRNG for code written for the Android platform");
        put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
    }

    /** SHA1PRNG of the JVM's SUN provider. */
    public static final class Sha1Prng extends SecureRandomSpi {

        private final SecureRandom random;

        public Sha1Prng() throws GeneralSecurityException {
            random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            random.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            random.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return random.generateSeed(numBytes);
        }
    }
}
