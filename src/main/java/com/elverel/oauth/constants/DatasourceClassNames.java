package com.elverel.oauth.constants;

import java.util.Set;

/**
 * Knowledge about datasource class names: cloud-file classes and classes that take a service account.
 *
 * Cloud-file classes are named "cloudfile:PROVIDER-FILETYPE", e.g. "cloudfile:googledrive-excel-direct";
 * they share the OAuth config of their provider.
 */
public class DatasourceClassNames {
    private static final String CLOUDFILE_PREFIX = "cloudfile:";
    private static final Set<String> CLOUDFILE_PROVIDERS = Set.of("box", "dropbox", "onedrivesharepoint", "googledrive");
    private static final Set<String> SERVICE_ACCOUNT_CLASSES = Set.of("bigquery", "googlebigquery");

    /**
     * @return true when the class is a cloud-file class of a known provider; false for null.
     */
    public static boolean isValidCloudFileClass(String dsClass) {
        return dsClass != null && dsClass.startsWith(CLOUDFILE_PREFIX)
                && CLOUDFILE_PROVIDERS.contains(providerPart(dsClass));
    }

    /**
     * @return the provider of a cloud-file class: box, dropbox, onedrivesharepoint or googledrive.
     */
    public static String getCloudfileProviderFromClassName(String dsClass) {
        if (!isValidCloudFileClass(dsClass)) {
            throw new IllegalArgumentException("Not a cloud file class: " + dsClass);
        }
        return providerPart(dsClass);
    }

    /**
     * @return true for the classes that can authenticate with a Google service account (BigQuery).
     */
    public static boolean supportsServiceAccount(String dsClass) {
        return SERVICE_ACCOUNT_CLASSES.contains(dsClass);
    }

    private static String providerPart(String dsClass) {
        String rest = dsClass.substring(CLOUDFILE_PREFIX.length());
        int dash = rest.indexOf('-');
        return dash < 0 ? rest : rest.substring(0, dash);
    }
}
