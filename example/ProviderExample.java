import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import com.ibm.securerandom.provider.IBMSecureRandom;

/** Registers the provider as an application does, lists its services, then digests each argument with its MD5
 * and prints 16 random bytes from its SecureRandom. */
public class ProviderExample {
    public static void main(String[] args) throws Exception {
        Provider provider = new IBMSecureRandom();
        // addProvider puts the provider last in preference order, so the lookups below name it
        // explicitly instead of relying on that order.
        Security.addProvider(provider);
        for (Provider.Service service : provider.getServices()) {
            System.out.println("service " + service.getType() + " " + service.getAlgorithm());
        }
        for (String arg : args) {
            byte[] digest = MessageDigest.getInstance("MD5", provider).digest(arg.getBytes("UTF-8"));
            System.out.println("MD5(\"" + arg + "\") = " + hex(digest));
        }
        byte[] random = new byte[16];
        SecureRandom.getInstance("IBMSecureRandom", provider).nextBytes(random);
        System.out.println("random " + hex(random));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a byte argument, %x adds 256 to negative values, so each byte gives exactly two
            // digits; for example -1 prints "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
