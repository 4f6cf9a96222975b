/*
 * Mutable, field-backed implementation of ICredentialModel. It stores an identifier, a target, two
 * timestamps, an owner and an optional session id, and answers each getTargetX getter by
 * delegating to the stored ICredentialTarget. The principal type likewise comes from the stored
 * owner. Equality and hashing cover all six fields, so any setter call changes how an instance
 * compares and hashes.
 */
package com.vallalor.credentials.interfaces;

import com.google.common.base.Objects;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Implementation of the ICredentialModel interface.
 *
 * In addition to the implemented interface, this class has full 'semantics' of equality and hashing,
 * and therefore may be used in contexts where such things are necessary, (e.g. inside maps, or other collections).
 *
 */
public class CredentialModel implements ICredentialModel {
    private String m_luid;
    private ICredentialTarget m_credentialTarget;
    private Date m_createdAt;
    private Date m_updatedAt;
    private IPrincipal m_owner;
    /**
     * Stays null when the five-argument constructor is used, and null takes part in equals and
     * hashCode like any other value.
     */
    private String m_sessionId;

    /**
     * Leaves the session id unset; otherwise identical to the six-argument constructor.
     */
    public CredentialModel(String luid,
                           ICredentialTarget target,
                           Date createdAt,
                           Date updatedAt,
                           IPrincipal owner) {
        m_luid = luid;
        m_credentialTarget = target;
        m_createdAt = createdAt;
        m_updatedAt = updatedAt;
        m_owner = owner;
    }

    public CredentialModel(String luid,
                           ICredentialTarget target,
                           Date createdAt,
                           Date updatedAt,
                           IPrincipal owner,
                           String sessionId) {
        m_luid = luid;
        m_credentialTarget = target;
        m_createdAt = createdAt;
        m_updatedAt = updatedAt;
        m_owner = owner;
        m_sessionId = sessionId;
    }

    @Override
    public String getLuid() {
        return m_luid;
    }

    @Override
    public void setLuid(String luid) {
        m_luid = luid;
    }

    @Override
    public ICredentialTarget getTarget() { return m_credentialTarget; }

    @Override
    public void setTarget(ICredentialTarget target) { m_credentialTarget = target; }

    /**
     * These getters read through to the current target on each call, so they follow any later
     * setTarget and throw NullPointerException while the target is null.
     */
    @Override
    public String getTargetAuth() { return m_credentialTarget.getTargetAuth(); }

    @Override
    public String getTargetEndpoint() { return m_credentialTarget.getTargetEndpoint(); }

    @Override
    public String getTargetClass() { return m_credentialTarget.getTargetClass(); }

    @Override
    public String getTargetDb() { return m_credentialTarget.getTargetDb(); }

    @Override
    public String getTargetUsername() { return m_credentialTarget.getTargetUsername(); }

    @Override
    public String getTargetUserRole() { return m_credentialTarget.getTargetUserRole(); }

    @Override
    public Map<String, String> getTargetExtraInfo() { return m_credentialTarget.getTargetExtraInfo(); }

    @Override
    public int getTargetPort() { return m_credentialTarget.getTargetPort(); }

    @Override
    public String getTargetSubclass() { return m_credentialTarget.getTargetSubclass(); }

    @Override
    public String getTargetOauthConfigId() { return m_credentialTarget.getTargetOauthConfigId(); }

    @Override
    public String getTargetAuthorizationEndpoint() { return m_credentialTarget.getTargetAuthorizationEndpoint(); }

    @Override
    public Date getCreatedAt() {
        return m_createdAt;
    }

    @Override
    public void setCreatedAt(Date createdAt) {
        m_createdAt = createdAt;
    }

    @Override
    public Date getUpdatedAt() {
        return m_updatedAt;
    }

    @Override
    public void setUpdatedAt(Date updatedAt) {
        m_updatedAt = updatedAt;
    }

    @Override
    public IPrincipal getOwner() {
        return m_owner;
    }

    /**
     * Derived from the owner, not stored, so it needs a non-null owner and changes when setOwner
     * replaces it.
     */
    @Override
    public IPrincipal.PrincipalType getPrincipalType() { return getOwner().getPrincipalType(); }

    @Override
    public void setOwner(IPrincipal owner) {
        m_owner = owner;
    }

    @Override
    public String getSessionId() {
        return m_sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        m_sessionId = sessionId;
    }

    @Override
    public String toString() {
        // The formatter uses the JVM's default locale and time zone, so the date text differs
        // between machines; it is created per call, so no formatter is shared across threads.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        return
                "CredentialModel{" +
                "m_luid='" + m_luid + '\'' +
                ", m_credentialTarget=" + m_credentialTarget +
                ", m_createdAt=" + dateFormat.format(m_createdAt) +
                ", m_updatedAt=" + dateFormat.format(m_updatedAt) +
                ", m_owner=" + m_owner +
                ", m_sessionId=" + m_sessionId +
                "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means a subclass instance never equals a plain CredentialModel, which
        // keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        CredentialModel that = (CredentialModel) o;
        // Dates compare by their millisecond value, and target and owner use their own equals. For
        // example, two models differing only in session id, one null and one "s1", are unequal.
        return Objects.equal(m_luid, that.m_luid) &&
                Objects.equal(m_credentialTarget, that.m_credentialTarget) &&
                Objects.equal(m_createdAt, that.m_createdAt) &&
                Objects.equal(m_updatedAt, that.m_updatedAt) &&
                Objects.equal(m_owner, that.m_owner) &&
                Objects.equal(m_sessionId, that.m_sessionId);
    }

    /**
     * Every field is mutable and hashed, so changing one while the instance is a HashMap key or a
     * HashSet member leaves it filed under its old hash, where lookups no longer find it.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                m_luid,
                m_credentialTarget,
                m_createdAt,
                m_updatedAt,
                m_owner,
                m_sessionId);
    }
}
