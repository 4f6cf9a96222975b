/*
 * A read-only view of a credential's connection settings, namely class, authentication, endpoint,
 * port, username, database, role, subclass, OAuth config id, authorization endpoint and extra
 * key-value pairs, plus asStringMap to flatten them into one string map.
 */
package com.vallalor.credentials.interfaces;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Contains database types and authenticate/connection related information for a user-creatable credential.
 */

public interface ICredentialTarget {

	String getTargetClass();

	@Nullable String getTargetAuth();
	@Nullable String getTargetEndpoint();
	@Nullable int getTargetPort();
	@Nullable String getTargetUsername();
	@Nullable String getTargetDb();
	@Nullable String getTargetUserRole();
	@Nullable Map<String, String> getTargetExtraInfo();

	Map<String, String> asStringMap();

	String getTargetSubclass();

	String getTargetOauthConfigId();

	String getTargetAuthorizationEndpoint();
}
