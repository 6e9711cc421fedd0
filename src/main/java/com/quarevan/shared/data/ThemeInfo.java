/*
 * Holds a theme name fixed at construction; with no setter, it is only ever read.
 */
package com.quarevan.shared.data;

import java.io.Serializable;

/**
 * One installed UI theme.
 */
public class ThemeInfo implements Serializable {

  private String name;

  public ThemeInfo( String name ) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
