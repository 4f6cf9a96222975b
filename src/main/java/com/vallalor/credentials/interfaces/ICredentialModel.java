/*
 * Describes a stored credential: an identifier, a target holding its connection settings, creation
 * and update times, an optional session id and an owning principal. The getTarget accessors share
 * their names with the getters of ICredentialTarget, and getPrincipalType shares its name with the
 * one in IPrincipal.
 */
package com.vallalor.credentials.interfaces;

import java.util.Date;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A user-creatable credential.
 */
public interface ICredentialModel {

	String getLuid();
	void setLuid(String newLuid);
	ICredentialTarget getTarget();
	void setTarget(ICredentialTarget newTarget);

	@Nullable String getTargetAuth();
	@Nullable String getTargetEndpoint();
	@Nullable String getTargetClass();
	@Nullable String getTargetDb();
	@Nullable String getTargetUsername();
	@Nullable String getTargetUserRole();
	@Nullable Map<String, String> getTargetExtraInfo();

	@Nullable int getTargetPort();
	@Nullable String getTargetSubclass();

	@Nullable String getTargetOauthConfigId();

	@Nullable String getTargetAuthorizationEndpoint();

	Date getCreatedAt();
	void setCreatedAt(Date newDate);
	Date getUpdatedAt();
	void setUpdatedAt(Date newDate);

	@Nullable String getSessionId();
	void setSessionId(@Nullable String sessionId);

	IPrincipal getOwner();
	IPrincipal.PrincipalType getPrincipalType();
	void setOwner(IPrincipal owner);

}
