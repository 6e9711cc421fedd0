package com.quarevan.shared.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The resource groups of a business space version: combined resource key to BinaryResource[].
 */
public class BinaryResourceMapData implements Serializable {

  private HashMap resourceGroups;

  public BinaryResourceMapData( Map resourceGroups ) {
    this.resourceGroups = new HashMap( resourceGroups );
  }

  public HashMap getMap() {
    return resourceGroups;
  }
}
