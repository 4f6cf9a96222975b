package com.elverel.oauth.requestors;

import org.springframework.stereotype.Component;

/**
 * The requestor for flows through the Galop OAuth proxy. Nothing selects the proxy yet, so it runs the base
 * flow unchanged.
 */
@Component
public class GalopRequestor extends BaseOAuthRequestor {
}
