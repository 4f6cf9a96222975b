package com.vallalor.service.discovery;

/**
 * Port types that services commonly publish
 * <p/>
 * <p>{@link #toString()} gives the port type used as key in the ports maps.</p>
 */
public enum StandardPort
{
    PRIMARY("port"),
    STATUS("status"),
    GRPC("grpc");

    private final String m_type;

    StandardPort(String type)
    {
        m_type = type;
    }

    @Override
    public String toString()
    {
        return m_type;
    }
}
