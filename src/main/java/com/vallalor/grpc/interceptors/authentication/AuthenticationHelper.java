package com.vallalor.grpc.interceptors.authentication;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Finds who a peer is from the certificate it presented in a TLS handshake.
 */
final class AuthenticationHelper {
    private AuthenticationHelper() {
    }

    /**
     * @param sslSession the TLS session of a call
     * @return the common name (CN) of the client certificate's subject
     * @throws SSLPeerUnverifiedException if the client presented no verified certificate
     * @throws CertificateException if its certificate subject has no common name
     */
    static String getAuthenticatedIdentityFromClient(SSLSession sslSession)
            throws SSLPeerUnverifiedException, CertificateException {
        final String subject = ((X509Certificate) sslSession.getPeerCertificates()[0]).getSubjectX500Principal().getName();
        try {
            for (Rdn rdn : new LdapName(subject).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            throw new CertificateException("Invalid certificate subject " + subject, e);
        }
        throw new CertificateException("The certificate subject " + subject + " has no common name");
    }
}
