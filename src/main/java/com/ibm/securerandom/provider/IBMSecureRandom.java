/*
 * Registers a security Provider whose name and info text are rebuilt at class load by XORing
 * characters with a position-cycled key, and offers static checks other classes can call. The
 * constructor passes those strings to Provider and then runs the service registration action under
 * doPrivileged. verifySelfIntegrity parses a certificate built from the decoded strings and checks
 * the code-source location of a given class against it with a jar signature verifier. Both it and
 * checkJavaVersion cache success in a static flag.
 */
package com.ibm.securerandom.provider;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public final
class IBMSecureRandom extends Provider {
    static final long serialVersionUID = 4986959170821455691L;

    static final boolean debug2 = false;

    private static String info = decodeToString(decodeToChars(""));
    private static boolean verifiedJce = false;
    private static boolean verifiedSelfIntegrity = false;
    private static String className = decodeToString(decodeToChars(""));

    /**
     * Decoded values used by the checks: index 0 is certificate text, 1 the CertificateFactory
     * type, 2 the charset for its bytes, 3 the version threshold and 4 the system property name.
     */
    private static final String[] strings = {
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars(""))
    };

    public IBMSecureRandom() {
        // Version is fixed at 0.0; registration runs afterwards inside doPrivileged, so it uses
        // this class's own protection domain rather than its callers'.
        super(className, 0.0, info);
        AccessController.doPrivileged(new ServiceRegistrationAction(this, this));
    }

    @Override
    public Enumeration<?> propertyNames()
    {
        return (this.keys());
    }

    static final void checkJavaVersion() {
        if (verifiedJce)
            return;
        // Comparison is lexicographic String.compareTo, not numeric; an unset property makes
        // getProperty return null and the call throw NullPointerException, and a failed comparison
        // leaves the flag false so the next call repeats it.
        String jv = System.getProperty(strings[4]);
        if (jv.compareTo(strings[3]) >= 0)
            verifiedJce = true;
        return;
    }

    static final boolean verifySelfIntegrity(Class clazz) {
        // Unsynchronized fast path once a check has succeeded; otherwise the synchronized method
        // rechecks the flag so concurrent first callers verify only once.
        if (verifiedSelfIntegrity) {
            return true;
        } else {
            return verifySelfIntegrityLocked(clazz);
        }
    }

    private static final synchronized boolean verifySelfIntegrityLocked(Class clazz) {
        if (verifiedSelfIntegrity) {
            return true;
        }
        X509Certificate cert;
        // Any failure to build the certificate returns false without caching, so a later call
        // tries again.
        try {
            CertificateFactory cf = CertificateFactory.getInstance(strings[1]);
            byte[] bs = strings[0].getBytes(strings[2]);
            cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bs));
        } catch (Exception e) {
            return false;
        }
        // The code-source URL is looked up with privileges; a null URL leaves nothing to verify
        // and fails the check.
        URL jarURL = AccessController.<URL>doPrivileged(new CodeSourceLookupAction(clazz));
        if (jarURL == null) {
            return false;
        }
        JarSignatureVerifier jsv = new JarSignatureVerifier(jarURL);
        try {
            jsv.verify(cert);
        } catch (Exception e) {
            return false;
        }
        // Set only after verify returns normally, so every failure path above leaves later calls
        // to retry.
        verifiedSelfIntegrity = true;
        return true;
    }

    /**
     * Each of the four addService methods just calls putService on the given provider; they differ
     * only in name.
     */
    static void addServiceFirst(IBMSecureRandom provider, Provider.Service service) {
	provider.putService(service);
    }

    static void addServiceSecond(IBMSecureRandom provider, Provider.Service service) {
	provider.putService(service);
    }

    static void addServiceThird(IBMSecureRandom provider, Provider.Service service) {
	provider.putService(service);
    }

    static void addServiceFourth(IBMSecureRandom provider, Provider.Service service) {
	provider.putService(service);
    }

    /**
     * Inverts a lone character with key 87; longer arrays are returned unchanged for
     * decodeToString to handle.
     */
    private static char[] decodeToChars(String chars) {
        char[] charArray = chars.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 87;
        }
        return charArray;
    }

    /**
     * XORs each character in place with a key chosen by position mod 5 (87, 44, 111, 42, 87), then
     * interns the result so equal decoded strings share one instance.
     */
    private static String decodeToString(char[] chars) {
        for (int i = 0, imax = chars.length; i < imax; i++) {
            final int k;
            switch (i % 5) {
                case 0:
                    k = 87;
                    break;
                case 1:
                    k = 44;
                    break;
                case 2:
                    k = 111;
                    break;
                case 3:
                    k = 42;
                    break;
                default:
                    k = 87;
            }
            chars[i] ^= k;
        }
        return new String(chars).intern();
    }

}
