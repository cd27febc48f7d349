/*
 * Looks up where a class was loaded from, as a privileged action, returning its code source
 * location, or null when the class has no code source.
 */
package com.ibm.securerandom.provider;

import java.net.URL;
import java.security.CodeSource;
import java.security.PrivilegedAction;

final
class CodeSourceLookupAction implements PrivilegedAction<URL> {
    private final Class<?> clazz;

    CodeSourceLookupAction(Class<?> clazz) {
        this.clazz = clazz;
    }

    public URL run() {
        CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
        return (codeSource == null) ? null : codeSource.getLocation();
    }
}
