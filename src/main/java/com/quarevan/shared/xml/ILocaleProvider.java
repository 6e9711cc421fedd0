package com.quarevan.shared.xml;

import com.quarevan.shared.domain.configuration.elements.BASLocale;

/**
 * Translations and the locale of the current user.
 */
public interface ILocaleProvider {

  /**
   * The translation of the key; with a null key defaultString is the key. A miss gives
   * defaultString.
   */
  String getString( String key, String defaultString );

  /** May be null. */
  BASLocale getLocale();
}
