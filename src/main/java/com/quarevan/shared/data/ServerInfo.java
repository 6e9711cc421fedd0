package com.quarevan.shared.data;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Information about the running server.
 */
public class ServerInfo implements Serializable {

  private Hashtable pdt;
  private String[] docEngineInfo;
  private int userLicenses;
  private ThemeInfo[] themeInfo;

  /**
   * @param pdt the server preferences table (Integer keys), or null
   * @param userLicenses the number of licensed users
   */
  public ServerInfo( Hashtable pdt, int userLicenses, ThemeInfo[] themeInfo ) {
    this.pdt = pdt;
    this.userLicenses = userLicenses;
    this.themeInfo = themeInfo;
  }

  public Hashtable getPDT() {
    return pdt;
  }

  public void setDocEngineInfo( String[] engineClientClassNames ) {
    docEngineInfo = engineClientClassNames;
  }

  public String[] getDocEngineInfo() {
    return docEngineInfo;
  }

  public int getUserLicenses() {
    return userLicenses;
  }

  public ThemeInfo[] getThemeInfo() {
    return themeInfo;
  }
}
