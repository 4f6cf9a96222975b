/*
 * Holds the connection and authentication settings of a credential and converts them to and from a
 * flat string map. There are no setters: values are set either through CredentialTargetBuilder,
 * whose build passes the builder to the private constructor, or through of, which splits a map of
 * attributes into known fields plus leftover extra info. asStringMap goes the other way, writing
 * each field that has a value under the same key that of reads and then adding the extra info.
 * equals and hashCode cover the same eleven fields, so two targets decoded from equal maps compare
 * equal.
 */
package com.vallalor.credentials.interfaces;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Database type and authentication/connection related information of a user-creatable credential.
 */
public final class CredentialTarget implements ICredentialTarget {

	// Placeholder username meaning that no username is set. It is skipped when reading and writing attributes.
	private static final String NULL_VALUE = "NULL_VALUE";

	/**
	 * Empty string when the builder's class was never set, because the no-argument builder starts
	 * with it; asStringMap then leaves the class key out.
	 */
	@Nonnull private String m_targetClass;

	@Nullable private String m_targetAuth;
	@Nullable private String m_targetEndpoint;
	/**
	 * Zero means no port: the no-argument builder starts at 0, and asStringMap writes the port key
	 * only when the value is not 0.
	 */
	@Nullable private int m_targetPort;
	@Nullable private String m_targetUsername;
	@Nullable private String m_targetDb;
	@Nullable private String m_targetUserRole;
	/**
	 * Holds the keys that of did not assign to a field; asStringMap copies them back as they are.
	 */
	@Nullable private Map<String, String> m_targetExtraInfo;
	@Nullable private String m_targetSubclass;
	@Nullable private String m_targetOauthConfigId;
	@Nullable private String m_targetAuthorizationEndpoint;

	/**
	 * Takes each value from the builder as it stands. The extra-info map is stored as the same
	 * object the builder holds, not a copy, so changes made to that map after build show through
	 * getTargetExtraInfo.
	 */
	private CredentialTarget(@Nonnull CredentialTargetBuilder builder) {
		m_targetClass = builder.getTargetClass();
		m_targetAuth = builder.getTargetAuth();
		m_targetEndpoint = builder.getTargetEndpoint();
		m_targetPort = builder.getTargetPort();
		m_targetUsername = builder.getTargetUsername();
		m_targetDb = builder.getTargetDb();
		m_targetUserRole = builder.getTargetUserRole();
		m_targetExtraInfo = builder.getTargetExtraInfo();
		m_targetSubclass = builder.getTargetSubclass();
		m_targetOauthConfigId = builder.getTargetOauthConfigId();
		m_targetAuthorizationEndpoint = builder.getTargetAuthorizationEndpoint();
	}

	@Nullable @Override public String getTargetClass() { return m_targetClass; }

	@Nullable @Override public String getTargetAuth() {
		return m_targetAuth;
	}

	@Nullable @Override public String getTargetEndpoint() {
		return m_targetEndpoint;
	}

	@Nullable @Override public int getTargetPort() {
		return m_targetPort;
	}

	@Nullable @Override public String getTargetUsername() {
		return m_targetUsername;
	}

	@Nullable @Override public String getTargetDb() {
		return m_targetDb;
	}

	@Nullable @Override public String getTargetUserRole() {
		return m_targetUserRole;
	}

	/**
	 * Returns the stored map itself, so a caller that changes it also changes this target's
	 * asStringMap output, equality and hash code.
	 */
	@Nullable @Override public Map<String, String> getTargetExtraInfo() {
		return m_targetExtraInfo;
	}

	@Nullable @Override public String getTargetSubclass() {
		return m_targetSubclass;
	}

	@Nullable @Override public String getTargetOauthConfigId() {
		return m_targetOauthConfigId;
	}

	@Nullable @Override public String getTargetAuthorizationEndpoint() {
		return m_targetAuthorizationEndpoint;
	}


	@Override
	public String toString() {
		return "CredentialTarget{" +
				"m_targetClass='" + m_targetClass + '\'' +
				", m_targetAuth='" + m_targetAuth + '\'' +
				", m_targetEndpoint='" + m_targetEndpoint + '\'' +
				", m_targetPort=" + m_targetPort +
				", m_targetUsername='" + m_targetUsername + '\'' +
				", m_targetDb='" + m_targetDb + '\'' +
				", m_targetUserRole='" + m_targetUserRole + '\'' +
				", m_targetExtraInfo=" + m_targetExtraInfo + '\'' +
				", m_targetSubclass='" + m_targetSubclass + '\'' +
				", m_targetOauthConfigId='" + m_targetOauthConfigId + '\'' +
				", m_targetAuthorizationEndpoint='" + m_targetAuthorizationEndpoint + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses an exact class match rather than instanceof; since the class is final, this only
		// rules out null and other types.
		if (o == null || getClass() != o.getClass()) return false;
		CredentialTarget that = (CredentialTarget) o;
		// The port is compared as an int, and each object field is compared with null-safe
		// equality. The extra-info maps compare by their entries.
		return m_targetPort == that.m_targetPort &&
				Objects.equal(m_targetClass, that.m_targetClass) &&
				Objects.equal(m_targetAuth, that.m_targetAuth) &&
				Objects.equal(m_targetEndpoint, that.m_targetEndpoint) &&
				Objects.equal(m_targetUsername, that.m_targetUsername) &&
				Objects.equal(m_targetDb, that.m_targetDb) &&
				Objects.equal(m_targetUserRole, that.m_targetUserRole) &&
				Objects.equal(m_targetExtraInfo, that.m_targetExtraInfo) &&
				Objects.equal(m_targetSubclass, that.m_targetSubclass) &&
				Objects.equal(m_targetOauthConfigId, that.m_targetOauthConfigId) &&
				Objects.equal(m_targetAuthorizationEndpoint, that.m_targetAuthorizationEndpoint);
	}

	@Override
	public int hashCode() {
		// Hashes the same eleven fields that equals compares, so equal targets get equal hash
		// codes.
		return Objects.hashCode(m_targetClass, m_targetAuth, m_targetEndpoint, m_targetPort, m_targetUsername,
				m_targetDb, m_targetUserRole, m_targetExtraInfo,
				m_targetSubclass, m_targetOauthConfigId, m_targetAuthorizationEndpoint);
	}

	// Known keys go to their fields; all other keys are kept as extra info.
	public static CredentialTarget of(Map<String, String> attrs) {
		// Starts from a copy of all attributes and removes each key as it is assigned to a field,
		// so what remains is the extra info; the input map is left unchanged. Example: {class=c1,
		// port=5432, k=v} gives class c1, port 5432 and extra info {k=v}.
		Map<String, String> extraInfo = Maps.newHashMap(attrs);

		CredentialTargetBuilder builder = new CredentialTargetBuilder();
		if (attrs.containsKey("class")) {
			builder.setTargetClass(attrs.get("class"));
			extraInfo.remove("class");
		}
		if (attrs.containsKey("server")) {
			builder.setTargetEndpoint(attrs.get("server"));
			extraInfo.remove("server");
		}
		if (attrs.containsKey("port")) {
			// Integer.valueOf throws NumberFormatException when the value is null or is not a
			// decimal integer, so a bad port stops the whole conversion.
			builder.setTargetPort(Integer.valueOf(attrs.get("port")));
			extraInfo.remove("port");
		}
		if (attrs.containsKey("dbname")) {
			builder.setTargetDb(attrs.get("dbname"));
			extraInfo.remove("dbname");
		}
		// The placeholder username is not taken as a username.
		String username = attrs.get("username");
		// Unlike the other keys, this tests the value rather than whether the key is present. A
		// key mapped to null, or to the placeholder, leaves the username unset.
		if (username != null && !username.equals(NULL_VALUE)){
			builder.setTargetUsername(attrs.get("username"));
		}
		// The username key is removed even when it is skipped, so the placeholder never ends up in
		// the extra info and is not written back by asStringMap.
		extraInfo.remove("username");
		if (attrs.containsKey("authentication")) {
			builder.setTargetAuth(attrs.get("authentication"));
			extraInfo.remove("authentication");
		}
		if (attrs.containsKey("role")) {
			builder.setTargetUserRole(attrs.get("role"));
			extraInfo.remove("role");
		}
		if (attrs.containsKey("data-subclass")) {
			builder.setTargetSubclass(attrs.get("data-subclass"));
			extraInfo.remove("data-subclass");
		}
		if (attrs.containsKey("oauth-config-id")) {
			builder.setTargetOauthConfigId(attrs.get("oauth-config-id"));
			extraInfo.remove("oauth-config-id");
		}
		if (attrs.containsKey("instanceurl")) {
			builder.setTargetAuthorizationEndpoint(attrs.get("instanceurl"));
			extraInfo.remove("instanceurl");
		}
		// Only leftover keys remain here. An input with only known keys gives an empty map, not
		// null.
		builder.setTargetExtraInfo(extraInfo);

		return builder.build();

	}

	// Null or empty fields are omitted.
	@Override
	public Map<String, String> asStringMap() {
		// Builds a new map on each call, using the same keys that of reads. Example: class c1,
		// port 5432 and extra info {k=v} give {class=c1, port=5432, k=v}.
		Map<String, String> attr = new HashMap<>();
		if (isNotNullish(m_targetClass)) attr.put("class", m_targetClass);
		if (isNotNullish(m_targetEndpoint)) attr.put("server", m_targetEndpoint);
		if (m_targetPort != 0) attr.put("port", Integer.toString(m_targetPort));
		if (isNotNullish(m_targetDb)) attr.put("dbname", m_targetDb);
		// The placeholder username is not written.
		if((isNotNullish(m_targetUsername)) && !m_targetUsername.equals(NULL_VALUE))
			attr.put("username", m_targetUsername);
		if (isNotNullish(m_targetAuth)) attr.put("authentication", m_targetAuth);
		if (isNotNullish(m_targetUserRole)) attr.put("role", m_targetUserRole);
		if (isNotNullish(m_targetSubclass)) attr.put("data-subclass", m_targetSubclass);
		if (isNotNullish(m_targetOauthConfigId)) attr.put("oauth-config-id", m_targetOauthConfigId);
		if (isNotNullish(m_targetAuthorizationEndpoint)) attr.put("instanceurl",
				m_targetAuthorizationEndpoint);
		// Extra info is added last, so an extra key that matches a field key such as class
		// replaces that field's value in the result.
		if (m_targetExtraInfo != null && !m_targetExtraInfo.isEmpty()) attr.putAll(m_targetExtraInfo);
		return attr;
	}

	/**
	 * Treats null and the empty string alike; a value made only of whitespace still counts as set.
	 */
	private boolean isNotNullish(String attrValue) {
		return !(attrValue == null || attrValue.isEmpty());
	}

	/**
	 *  Builder for CredentialTarget.
	 */
	public static class CredentialTargetBuilder {
		@Nonnull private String m_targetClass;

		@Nullable private String m_targetAuth;
		@Nullable private String m_targetEndpoint;
		@Nullable private int m_targetPort;
		@Nullable private String m_targetUsername;
		@Nullable private String m_targetDb;
		@Nullable private String m_targetUserRole;
		@Nullable private Map<String, String> m_targetExtraInfo;
		@Nullable private String m_targetSubclass;
		@Nullable private String m_targetOauthConfigId;
		@Nullable private String m_targetAuthorizationEndpoint;

		/**
		 * Starts with an empty class, port 0 and every other component null, so any field not set
		 * before build keeps these values.
		 */
		public CredentialTargetBuilder() {
			this("", null, null, 0, null, null, null, null, null, null, null);
		}

		/**
		 * targetClass is required; the other components may be null.
		 */
		public CredentialTargetBuilder(@Nonnull String targetClass,
									   @Nullable String targetAuth,
									   @Nullable String targetEndpoint,
									   @Nullable int targetPort,
									   @Nullable String targetUsername,
									   @Nullable String targetDb,
									   @Nullable String targetUserRole,
									   @Nullable Map<String, String> targetExtraInfo,
									   @Nullable String targetSubclass,
									   @Nullable String targetOauthConfigId,
									   @Nullable String targetAuthorizationEndpoint) {

			m_targetClass = targetClass;
			m_targetAuth = targetAuth;
			m_targetEndpoint = targetEndpoint;
			m_targetPort = targetPort;
			m_targetUsername = targetUsername;
			m_targetDb = targetDb;
			m_targetUserRole = targetUserRole;
			m_targetExtraInfo = targetExtraInfo;
			m_targetSubclass = targetSubclass;
			m_targetOauthConfigId = targetOauthConfigId;
			m_targetAuthorizationEndpoint = targetAuthorizationEndpoint;
		}

		@Nullable private String getTargetAuth() {
			return m_targetAuth;
		}

		public CredentialTargetBuilder setTargetAuth(@Nullable String targetAuth) {
			m_targetAuth = targetAuth;
			return this;
		}

		@Nullable private String getTargetEndpoint() {
			return m_targetEndpoint;
		}

		public CredentialTargetBuilder setTargetEndpoint(@Nullable String targetEndpoint) {
			m_targetEndpoint = targetEndpoint;
			return this;
		}

		@Nullable private int getTargetPort() {
			return m_targetPort;
		}

		public CredentialTargetBuilder setTargetPort(@Nullable int targetPort) {
			m_targetPort = targetPort;
			return this;
		}

		@Nullable public String getTargetUsername() {
			return m_targetUsername;
		}

		public CredentialTargetBuilder setTargetUsername(@Nullable String targetUsername) {
			m_targetUsername = targetUsername;
			return this;
		}

		@Nullable private String getTargetDb() {
			return m_targetDb;
		}

		public CredentialTargetBuilder setTargetDb(@Nullable String targetDb) {
			m_targetDb = targetDb;
			return this;
		}

		@Nullable private String getTargetUserRole() {
			return m_targetUserRole;
		}

		public CredentialTargetBuilder setTargetUserRole(@Nullable String targetUserRole) {
			m_targetUserRole = targetUserRole;
			return this;
		}

		@Nullable private Map<String, String> getTargetExtraInfo() {
			return m_targetExtraInfo;
		}

		public CredentialTargetBuilder setTargetExtraInfo(@Nullable Map<String, String> targetExtraInfo) {
			m_targetExtraInfo = targetExtraInfo;
			return this;
		}

		public CredentialTargetBuilder setTargetClass(@Nonnull String targetClass) {
			m_targetClass = targetClass;
			return this;
		}

		@Nonnull private String getTargetClass() {
			return m_targetClass;
		}

		/**
		 * Each call creates a new target from the builder's current values, so one builder can
		 * produce several targets, and later setter calls do not change targets already built.
		 */
		public CredentialTarget build() {
			return new CredentialTarget(this);
		}


		public CredentialTargetBuilder setTargetSubclass(@Nullable String targetSubclass) {
			m_targetSubclass = targetSubclass;
			return this;
		}

		@Nullable private String getTargetSubclass() {
			return m_targetSubclass;
		}

		public CredentialTargetBuilder setTargetOauthConfigId(@Nullable String targetOauthConfigId) {
			m_targetOauthConfigId = targetOauthConfigId;
			return this;
		}

		@Nullable private String getTargetOauthConfigId() {
			return m_targetOauthConfigId;
		}

		public CredentialTargetBuilder setTargetAuthorizationEndpoint(@Nullable String targetAuthorizationEndpoint) {
			m_targetAuthorizationEndpoint = targetAuthorizationEndpoint;
			return this;
		}

		@Nullable private String getTargetAuthorizationEndpoint() {
			return m_targetAuthorizationEndpoint;
		}
	}


}
