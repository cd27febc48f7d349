/*
 * Checks that every file entry of the jar at a URL is signed by a given certificate. verify opens
 * the file with verification on and reads each entry to its end, because a JarEntry only reports
 * its code signers once its data has been fully read. Entries under META-INF are skipped, since
 * they hold the signature files themselves. The first entry lacking the certificate throws a
 * SecurityException carrying its name.
 */
package com.ibm.securerandom.provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSigner;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

final
class JarSignatureVerifier {
    private final URL jarURL;

    JarSignatureVerifier(URL jarURL) {
        this.jarURL = jarURL;
    }

    void verify(X509Certificate cert) throws IOException, URISyntaxException {
        // The URL must convert to a URI for a local file, otherwise the URI or File conversion
        // fails before any entry is read.
        try (JarFile jar = new JarFile(new File(jarURL.toURI()), true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // reading the entry through checks its signature
                    }
                }
                if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")
                        && !isSignedBy(entry.getCodeSigners(), cert)) {
                    throw new SecurityException(entry.getName());
                }
            }
        }
    }

    /**
     * An unsigned entry has null signers and so yields false. Matching uses the certificate's
     * equals against every certificate in each signer's path, not only the leaf.
     */
    private static boolean isSignedBy(CodeSigner[] signers, X509Certificate cert) {
        if (signers != null) {
            for (CodeSigner signer : signers) {
                if (signer.getSignerCertPath().getCertificates().contains(cert)) {
                    return true;
                }
            }
        }
        return false;
    }
}
