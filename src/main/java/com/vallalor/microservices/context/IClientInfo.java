package com.vallalor.microservices.context;

/**
 * Who is calling a service, and how the caller was authenticated.
 */
public interface IClientInfo {
    String getCallingServiceName();

    String getCallerAuthentication();
}
