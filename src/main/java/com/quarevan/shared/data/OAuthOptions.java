package com.quarevan.shared.data;

import java.io.Serializable;

/**
 * The OAuth options of a business space for one outside service.
 */
public class OAuthOptions implements Serializable {
}
