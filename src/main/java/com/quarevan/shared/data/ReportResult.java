/*
 * Collects filled-template documents in the order they were added and returns the first one, or
 * null while none has been added.
 */
package com.quarevan.shared.data;

import java.io.Serializable;
import java.util.Vector;

/**
 * The documents produced by filling a template.
 */
public class ReportResult implements Serializable {

  private Vector reports = new Vector();

  public void addReport( BinaryResource report ) {
    reports.add( report );
  }

  public BinaryResource getFirstReport() {
    return reports.isEmpty() ? null : ( BinaryResource ) reports.firstElement();
  }
}
