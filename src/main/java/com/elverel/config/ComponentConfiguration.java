package com.elverel.config;

/**
 * Server components whose instances the legacy registries read from the worker properties,
 * with the name used in their properties ({@code worker<N>.<configName>.*}) and the kind of
 * properties that describe them.
 */
public enum ComponentConfiguration {

    VIZPORTAL("vizportal", ConfigType.PROCS),
    VIZQLSERVER("vizqlserver", ConfigType.PROCS),
    GATEWAY("gateway", ConfigType.ENABLED),
    REQUESTROUTER("requestrouter", ConfigType.ENABLED),
    CACHESERVER("cacheserver", ConfigType.PROCS),
    ZOOKEEPER("zookeeper", ConfigType.PROCS),
    DATAENGINE("dataengine", ConfigType.PROCS),
    DATAENGINE_HA1("hyper.dataengine", ConfigType.PROCS),
    DATAENGINE0_HA1("dataengine0", ConfigType.ENABLED),
    DATAENGINE1_HA1("dataengine1", ConfigType.ENABLED),
    FILESTORE("filestore", ConfigType.ENABLED),
    PGSQL("pgsql", ConfigType.ENABLED),
    PGSQL0("pgsql0", ConfigType.ENABLED),
    PGSQL1("pgsql1", ConfigType.ENABLED),
    VIZHUB("vizhub", ConfigType.ENABLED),
    HYPER("hyper", ConfigType.MICROSERVICE),
    HAAS("haas", ConfigType.MICROSERVICE);

    /**
     * How a component's instances are described per worker.
     */
    public enum ConfigType {
        /** {@code .procs} processes from the base {@code .port} up. */
        PROCS,
        /** One instance on {@code .port} where {@code .enabled} is true. */
        ENABLED,
        /** One instance where a {@code .port} is set, with an optional {@code .grpc.port}. */
        MICROSERVICE
    }

    private final String m_configName;
    private final ConfigType m_configType;

    ComponentConfiguration(String configName, ConfigType configType) {
        m_configName = configName;
        m_configType = configType;
    }

    /**
     * @return the name used in the properties, which is also the service name
     */
    public String getConfigName() {
        return m_configName;
    }

    public ConfigType getConfigType() {
        return m_configType;
    }
}
