package com.elverel.service.discovery;

import com.google.common.base.Preconditions;

/**
 * Outcome of a registration: the information registered and the id it got.
 */
public final class ServiceRegistrationResult {

    private final ServiceRegistrationInfo m_registrationInfo;
    private final ServiceRegistrationId m_registrationId;

    public ServiceRegistrationResult(ServiceRegistrationInfo registrationInfo,
                                     ServiceRegistrationId registrationId) {
        Preconditions.checkArgument(null != registrationInfo, "registrationInfo is null");
        Preconditions.checkArgument(null != registrationId, "registrationId is null");
        m_registrationInfo = registrationInfo;
        m_registrationId = registrationId;
    }

    /**
     * @return the information as registered, which may differ from the one given (e.g. its host)
     */
    public ServiceRegistrationInfo getRegistrationInfo() {
        return m_registrationInfo;
    }

    /**
     * @return the id to unregister with
     */
    public ServiceRegistrationId getRegistrationId() {
        return m_registrationId;
    }
}
