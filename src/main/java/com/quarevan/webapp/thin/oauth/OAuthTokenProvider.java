package com.quarevan.webapp.thin.oauth;

import com.quarevan.shared.data.OAuthOptions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * The credentials with which the web application calls an outside service, taken from the
 * business space's OAuth options for it.
 */
public class OAuthTokenProvider {

  /** Credentials for a call to a service. */
  public static class OAuthToken {

    public String apiKey;
  }

  /**
   * The token the options hold; no outside host is asked.
   * @param b not used
   * @throws Exception when the options hold no API key
   */
  public static OAuthToken getToken( OAuthOptions options, boolean b, HttpSession session, ServletContext context ) throws Exception {
    if( options.m_apiKey == null || options.m_apiKey.length() == 0 )
      throw new Exception( "The OAuth options hold no API key" );
    OAuthToken token = new OAuthToken();
    token.apiKey = options.m_apiKey;
    return token;
  }
}
