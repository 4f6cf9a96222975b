/*
 * A mutable pair of an owner identifier and a principal type. Equality and hashing use both
 * values, and toString shows both.
 */
package com.vallalor.credentials.interfaces;

import com.google.common.base.Objects;

public class Principal implements IPrincipal {

	private String m_ownerLuid;
	private PrincipalType m_principalType;

	public Principal(String luid, PrincipalType principalType) {
		m_ownerLuid = luid;
		m_principalType = principalType;
	}

	@Override
	public String getOwnerLuid() {
		return m_ownerLuid;
	}

	@Override
	public void setOwnerLuid(String ownerLuid) {
		m_ownerLuid = ownerLuid;
	}

	@Override
	public PrincipalType getPrincipalType() {
		return m_principalType;
	}

	@Override
	public void setPrincipalType(PrincipalType principalType) {
		m_principalType = principalType;
	}

	/**
	 * Equality uses both fields and the setters change them, so a Principal changed after it was
	 * placed in a hash-based set or map no longer matches its stored hash.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Principal principal = (Principal) o;
		return Objects.equal(m_ownerLuid, principal.m_ownerLuid) &&
				m_principalType == principal.m_principalType;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(m_ownerLuid, m_principalType);
	}

	@Override
	public String toString() {
		return "Principal{" +
				"m_ownerLuid='" + m_ownerLuid + '\'' +
				", m_principalType=" + m_principalType +
				'}';
	}
}
