/*
 * Carries a validated custom OAuth config's id and label, set once in the constructor and exposed
 * read-only through Lombok getters.
 */
package com.vallalor.credentials.interfaces.oauthservice;

import lombok.Getter;

@Getter
public class ValidateCustomOAuthConfigResponse {
  private String customOAuthConfigId;
  private String configLabel;

  public ValidateCustomOAuthConfigResponse(String customOAuthConfigId, String configLabel) {
    this.customOAuthConfigId = customOAuthConfigId;
    this.configLabel = configLabel;
  }
}
