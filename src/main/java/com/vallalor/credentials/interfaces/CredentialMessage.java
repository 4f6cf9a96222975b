package com.vallalor.credentials.interfaces;

import com.google.common.base.Objects;

/**
 *  This class is used as a result when the credential data will be available in cleartext.
 *  The data is masked in {@link #toString()}.
 */
public class CredentialMessage {
    /**
     * Holds the credential data in cleartext, unlike Credential, which holds secrets.
     */
    private final CredentialModel m_model;
    private final String m_data;

    public CredentialMessage(CredentialModel model, String data) {
        m_model = model;
        m_data = data;
    }

    public CredentialModel getModel() {
        return m_model;
    }

    public String getData() {
        return m_data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CredentialMessage that = (CredentialMessage) o;
        // Equality compares the cleartext data, although toString hides it.
        return Objects.equal(m_model, that.m_model) &&
                Objects.equal(m_data, that.m_data);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_model, m_data);
    }

    @Override
    public String toString() {
        // Only the model is printed. The data never appears in the output.
        return "Credential{" +
                "m_model=" + m_model +
                ", m_secrets=********" +
                '}';
    }
}
