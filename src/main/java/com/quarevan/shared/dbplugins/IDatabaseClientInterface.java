package com.quarevan.shared.dbplugins;

import java.text.DateFormat;

/**
 * The database plug-in's client handle.
 */
public interface IDatabaseClientInterface {

  /** The database's default date format; date filter values are written with it. */
  DateFormat getDefaultDateFormat();
}
