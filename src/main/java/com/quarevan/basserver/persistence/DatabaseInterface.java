package com.quarevan.basserver.persistence;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.utils.TypeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * The database plug-in of the PersistenceManager; its client interface gives the database's
 * default date format.
 */
public class DatabaseInterface {

  private IDatabaseClientInterface clientInterface = new IDatabaseClientInterface() {
    public DateFormat getDefaultDateFormat() {
      return new SimpleDateFormat( TypeUtils.getDefaultDateFormatString( null ) );
    }
  };

  public IDatabaseClientInterface getClientInterface() {
    return clientInterface;
  }
}
