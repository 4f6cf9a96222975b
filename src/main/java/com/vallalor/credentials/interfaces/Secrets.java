/*
 * Maps keys to ISecret values and is filled only by the static of factories, where string inputs
 * become text secrets through Secret.newSecret. Lookups go to the map, equality compares whole
 * maps, and asStringMap turns each secret back into a string through getString.
 */
package com.vallalor.credentials.interfaces;

import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/** in-memory implementation of secrets */
public final class Secrets implements ISecrets {
	private Map<String, ISecret> m_map;

	public static Secrets of(Map<String, String> stringBag) {
		// A null map yields an empty set of secrets rather than an error.
		if (stringBag == null) return new Secrets(Collections.emptyMap());
		return new Secrets(stringBag.entrySet()
				.stream().collect(
						Collectors.toMap(
								Map.Entry::getKey,
								e -> Secret.newSecret(e.getValue()))));
	}

	public static Secrets of(String... kvs) {
		// Arguments are key-value pairs in order, and an odd count or any null throws
		// IllegalArgumentException. Example: of("a","1","a","2") holds only a=2, because the later
		// duplicate key replaces the earlier one.
		checkArgument(kvs.length%2 == 0);
		checkArgument(Arrays.asList(kvs).contains(null) == false);
		Map<String,String> stringMap = new HashMap<>();
		for (int i = 0; i<kvs.length; i+=2) {
			stringMap.put(kvs[i], kvs[i+1]);
		}
		return of(stringMap);
	}

	public static Secrets of(String name, String value) {
		// A null value is allowed here: it becomes a text secret with null data, which asStringMap
		// reports as an empty string.
		return of(name, Secret.newSecret(value));
	}

	public static Secrets of(String name, ISecret value) {
		checkNotNull(name);
		checkNotNull(value);
		return new Secrets(Map.of(name, value));
	}

	private Secrets(Map<String, ISecret> map) {
		m_map = map;
	}

	@Override
	public ISecret get(String key) {
		// A null key throws NullPointerException, and an absent key returns null.
		checkNotNull(key);
		return m_map.get(key);
	}

	@Override
	public boolean contains(String key) { return m_map.containsKey(key); }

	@Override
	public int size() { return m_map.size(); }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Secrets secrets = (Secrets) o;
		return Objects.equal(m_map, secrets.m_map);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(m_map);
	}

	@Override
	public Map<String,String> asStringMap() {
		// Throws CredentialsServiceException if any value is a binary Secret, because getString
		// rejects binary data.
		return m_map
				.entrySet()
				.stream()
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						e -> e.getValue().getString()));
	}
}
