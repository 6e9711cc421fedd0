package com.quarevan.shared.data;

import java.io.Serializable;

/**
 * The OAuth options of a business space for one outside service.
 */
public class OAuthOptions implements Serializable {

  /** The key the service issued to the business space; null when none is configured. */
  public String m_apiKey;
  /** The secret that goes with the key; null when none is configured. */
  public String m_apiSecret;
  /** 1 for OAuth 1.0a, any other value 2.0. */
  public int m_oauthVersion;
}
