/*
 * Points the scribejava OAuth 1.0a flow at the request-token, access-token and authorization URLs
 * held in one RESTOauthSettings object.
 */
package com.quarevan.webapp.thin.oauth;

import com.github.scribejava.core.builder.api.DefaultApi10a;
import com.quarevan.shared.data.RESTOauthSettings;

/**
 * An OAuth 1.0a provider whose endpoints are those of the settings.
 */
public class GeneralApi10Impl extends DefaultApi10a {

  /**
   * Held by reference, so each endpoint getter reads the settings' URL field at the time it is
   * called.
   */
  private RESTOauthSettings m_settings;

  public GeneralApi10Impl( RESTOauthSettings settings ) {
    m_settings = settings;
  }

  public String getRequestTokenEndpoint() {
    return m_settings.m_requestTokenUrl;
  }

  public String getAccessTokenEndpoint() {
    return m_settings.m_accessTokenUrl;
  }

  protected String getAuthorizationBaseUrl() {
    return m_settings.m_authorizationUrl;
  }
}
