/*
 * Checks that a new IBMSecureRandom exposes MD5 as a MessageDigest both through getServices and as
 * a property key.
 */
package com.ibm.securerandom.provider;

import static org.junit.Assert.assertTrue;

import java.security.Provider;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class IBMSecureRandomTest {

    @Test
    public void providerListsItsServicesAndKeys() {
        Provider provider = new IBMSecureRandom();
        Set<String> services = new HashSet<String>();
        for (Provider.Service service : provider.getServices()) {
            // Joining type and algorithm with a dot gives the same form as the provider's property
            // keys, such as MessageDigest.MD5.
            services.add(service.getType() + "." + service.getAlgorithm());
        }
        assertTrue(services.contains("MessageDigest.MD5"));
        assertTrue(Collections.list(provider.propertyNames()).contains("MessageDigest.MD5"));
    }
}
