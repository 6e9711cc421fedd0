package com.quarevan.shared.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A String to String map carried as a UI-action parameter.
 */
public class StringMapData implements Serializable {

  private HashMap map = new HashMap();

  public HashMap getMap() {
    return map;
  }
}
