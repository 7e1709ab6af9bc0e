/*
 * Stand-in for the "Crypto" security provider that Android had before version 7: it served
 * SecureRandom "SHA1PRNG", which spring-android-auth's AndroidEncryptors asks for by that provider
 * name. Newer platforms, and the JVM under Robolectric, lack it; this one hands the algorithm on to
 * the JDK's SHA1PRNG. The test harness registers it, as the old platform had it registered.
 */
package platform;

import java.security.Provider;
import java.security.Security;

public final class CryptoProvider extends Provider {

    private CryptoProvider() {
        super("Crypto", "1.0", "SHA1PRNG as the old platform's Crypto provider served it");
        put("SecureRandom.SHA1PRNG", "sun.security.provider.SecureRandom");
    }

    /** Registers the provider once. */
    public static synchronized void install() {
        if (Security.getProvider("Crypto") == null) {
            Security.addProvider(new CryptoProvider());
        }
    }
}
