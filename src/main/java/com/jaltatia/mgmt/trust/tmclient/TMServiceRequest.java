package com.jaltatia.mgmt.trust.tmclient;

/**
 * The trust service operations. Each takes a request encoded by TMServiceRequestEncoderDecoder and
 * returns the reply encoded the same way, ended by a footer.
 */
public interface TMServiceRequest
{
    /**
     * Lists the identity certificates of a service, or of every service.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String getIDCertList(String a_Request);

    /**
     * Lists the signer certificates of a service, or of every service.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String getSignerCertList(String a_Request);

    /**
     * Lists the signer stores of a service, or of every service.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String getTSignerStoreList(String a_Request);

    /**
     * Lists the identity certificates that end before the given date.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String getExpiringIdentityCertificates(String a_Request);

    /**
     * Lists the signer certificates that end before the given date.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String getExpiringSignerCertificates(String a_Request);

    /**
     * Adds a signer certificate to a service's trust store.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String addSignerCert(String a_Request);

    /**
     * Deletes a signer certificate from a service's trust store.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String deleteSignerCert(String a_Request);

    /**
     * Creates a new key pair under an alias and returns its certificate signing request.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String generateCSRForAdd(String a_Request);

    /**
     * Sets the signed certificate of a new key pair.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String addIDCert(String a_Request);

    /**
     * Replaces the certificate of a key pair with a signed one.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String replaceIDCert(String a_Request);

    /**
     * Returns a certificate signing request for an existing key pair.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String generateCSR(String a_Request);

    /**
     * Removes an identity certificate from a service's key store.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String removeIDCert(String a_Request);

    /**
     * Makes an identity certificate the service's default.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String makeCertDefault(String a_Request);

    /**
     * Applies the signer and identity certificates the request carries.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String update(String a_Request);

    /**
     * Imports a key entry from a PKCS#12 file.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String addIDCert_PKCS12(String a_Request);

    /**
     * Sets the signed certificate of a key pair, as addIDCert does.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String enrollIDCert_Manual(String a_Request);

    /**
     * Returns a certificate signing request, as generateCSR does.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String genCSRManualEnrollment(String a_Request);

    /**
     * Tells whether the stores need an update; not applicable.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String checkUpdateNeeded(String a_Request);

    /**
     * Deletes a pending certificate signing request; not applicable.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String deletePendingCSR(String a_Request);

    /**
     * Deletes a pending SCEP request; not applicable.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String deletePendingSCEPReq(String a_Request);

    /**
     * Enrolls an identity certificate through SCEP; not applicable.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String enrollIDCert_SCEP(String a_Request);

    /**
     * Lists the pending certificate signing requests; not applicable.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String getPendingCSRList(String a_Request);

    /**
     * Lists the pending SCEP requests; not applicable.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String getPendingSCEPRequestList(String a_Request);

    /**
     * Polls the pending SCEP requests; not applicable.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String poll_PendingSCEPRequests(String a_Request);

    /**
     * Processes the certificate requirement documents; not applicable.
     *
     * @param a_Request the encoded request
     * @return the encoded reply
     */
    String processCertRequirementDoc(String a_Request);
}
