package com.quarevan.shared.docengines;

import java.io.Serializable;
import java.util.Vector;

/**
 * What a rule function hands back to the document engine that is filling a template.
 */
public class DocEngineInstruction implements Serializable {

  public static final int TABLE = 2;
  public static final int SUB_DOCUMENT = 3;
  public static final int LIST_TABLE_START = 4;
  public static final int LIST_TABLE_END = 5;

  public static class TableToPrint implements Serializable {
    public Vector m_colNames;
    public Vector m_data;
  }

  private int code;
  private Object data;

  public DocEngineInstruction( int code, Object data ) {
    this.code = code;
    this.data = data;
  }

  public int getCode() {
    return code;
  }

  public Object getData() {
    return data;
  }
}
