/*
 * Builds two service descriptions and passes them to IBMSecureRandom's static add methods. One is
 * the MessageDigest MD5, backed by MD5, and the other is the SecureRandom IBMSecureRandom, backed
 * by this package's SecureRandom. Each is named by class name, so Provider.Service instantiates it
 * by reflection.
 */
package com.ibm.securerandom.provider;

import java.security.PrivilegedAction;
import java.security.Provider;

final
class ServiceRegistrationAction implements PrivilegedAction<Object> {
    private final Provider provider;
    private final IBMSecureRandom registry;

    ServiceRegistrationAction(Provider provider, IBMSecureRandom registry) {
        this.provider = provider;
        this.registry = registry;
    }

    public Object run() {
        IBMSecureRandom.addServiceFirst(registry, new Provider.Service(provider,
                "MessageDigest", "MD5", MD5.class.getName(), null, null));
        IBMSecureRandom.addServiceSecond(registry, new Provider.Service(provider,
                "SecureRandom", "IBMSecureRandom", SecureRandom.class.getName(), null, null));
        return null;
    }
}
