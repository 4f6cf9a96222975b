/*
 * Describes who owns a credential: an owner identifier and whether the owner is a site, a user or
 * undefined.
 */
package com.vallalor.credentials.interfaces;

public interface IPrincipal {

	public enum PrincipalType {
		SITE,
		USER,
		PRINCIPAL_TYPE_UNDEFINED
	};

	String getOwnerLuid();
	void setOwnerLuid(String newOwnerLuid);

	PrincipalType getPrincipalType();
	void setPrincipalType(PrincipalType principalType);

}
