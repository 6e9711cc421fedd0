package com.quarevan.shared.data;

import java.io.Serializable;

/**
 * The OAuth options of a business space for one outside service.
 */
public class OAuthOptions implements Serializable {

  /** The key the service issued to the business space; null when none is configured. */
  public String m_apiKey;
}
