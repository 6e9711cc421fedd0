package com.quarevan.shared.data;

import java.io.Serializable;

/**
 * The OAuth client settings of a REST connection; m_oauthVersion 1 is OAuth 1.0a, any other 2.0.
 */
public class RESTOauthSettings implements Serializable {

  public String m_authorizationUrl;
  public String m_requestTokenUrl;
  public String m_accessTokenUrl;
  public int m_oauthVersion;
  public String m_apiId;
  public String m_apiSecret;
  public String m_scope;
}
