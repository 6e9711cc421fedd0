/*
 * Points the scribejava OAuth 2.0 flow at the access-token and authorization URLs held in one
 * RESTOauthSettings object.
 */
package com.quarevan.webapp.thin.oauth;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.quarevan.shared.data.RESTOauthSettings;

/**
 * An OAuth 2.0 provider whose endpoints are those of the settings.
 */
public class GeneralApi20Impl extends DefaultApi20 {

  /**
   * Held by reference, so each endpoint getter reads the settings' field when it is called.
   */
  private RESTOauthSettings m_settings;

  public GeneralApi20Impl( RESTOauthSettings settings ) {
    m_settings = settings;
  }

  public String getAccessTokenEndpoint() {
    return m_settings.m_accessTokenUrl;
  }

  protected String getAuthorizationBaseUrl() {
    return m_settings.m_authorizationUrl;
  }
}
