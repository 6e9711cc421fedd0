package com.quarevan.shared.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/**
 * A command on a form panel, a list row or a reference field. Type codes: 3 Delete, 5 Edit,
 * 8 Search, 9 Clear, 19 create a new referenced object.
 */
public class PanelOperation implements Serializable, Cloneable {

  private String name;
  private int operationType;
  private String applicabilityCondition;
  private String imageName;

  public PanelOperation( String name, int operationType, int order, Object applicabilityCondition, Object imageName,
      Object processName, boolean visible, boolean enabled ) {
    this.name = name;
    this.operationType = operationType;
    this.applicabilityCondition = ( String ) applicabilityCondition;
    this.imageName = ( String ) imageName;
  }

  /** The first operation of the type, or null. */
  public static PanelOperation findOperation( Collection operations, int operationType ) {
    if( operations == null )
      return null;
    for( Iterator it = operations.iterator(); it.hasNext(); ) {
      PanelOperation op = ( PanelOperation ) it.next();
      if( op.operationType == operationType )
        return op;
    }
    return null;
  }

  public Object deepCopy() {
    try {
      return clone();
    }
    catch( CloneNotSupportedException e ) {
      throw new IllegalStateException( e );
    }
  }

  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public int getOperationType() {
    return operationType;
  }

  public String getApplicabilityCondition() {
    return applicabilityCondition;
  }

  public String getImageName() {
    return imageName;
  }
}
