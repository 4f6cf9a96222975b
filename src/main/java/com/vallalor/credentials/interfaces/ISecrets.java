package com.vallalor.credentials.interfaces;

import java.util.Map;

/**
 * A set of zero or more secrets indexed by key.
 */
public interface ISecrets {
	ISecret get(String key);
	boolean contains(String key);
	int size();
	/**
	 * Secrets throws here if any secret is binary.
	 */
	Map<String, String> asStringMap();
}
