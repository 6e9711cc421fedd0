package com.quarevan.shared.data;

import java.io.Serializable;

/**
 * A named byte array; the name is a file name whose extension gives its type.
 */
public class BinaryResource implements Serializable {

  private String name;
  private byte[] data;

  public BinaryResource() {
  }

  public BinaryResource( String name, byte[] data ) {
    this.name = name;
    this.data = data;
  }

  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public byte[] getData() {
    return data;
  }

  public void setData( byte[] data ) {
    this.data = data;
  }
}
