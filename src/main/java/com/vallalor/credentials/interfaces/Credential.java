/*
 * Holds a credential model and its secrets in final fields. Equality, hashing and toString are
 * derived from both parts, so two instances are equal when their models and their secrets are
 * equal by their own equals.
 */
package com.vallalor.credentials.interfaces;

import com.google.common.base.Objects;

public class Credential {
    private final ICredentialModel m_model;
    private final ISecrets m_secrets;

    public Credential(ICredentialModel model, ISecrets secrets) {
        m_model = model;
        m_secrets = secrets;
    }

    public ICredentialModel getModel() {
        return m_model;
    }

    public ISecrets getSecrets() {
        return m_secrets;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Credential that = (Credential) o;
        // Guava's Objects.equal treats two nulls as equal, so either part may be null.
        return Objects.equal(m_model, that.m_model) &&
                Objects.equal(m_secrets, that.m_secrets);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_model, m_secrets);
    }

    @Override
    public String toString() {
        return "Credential{" +
                "m_model=" + m_model +
                ", m_secrets=" + m_secrets +
                '}';
    }
}
