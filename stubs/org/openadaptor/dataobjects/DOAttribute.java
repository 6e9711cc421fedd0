// Stands in for the outside data-object library, which no package registry serves.
package org.openadaptor.dataobjects;

/**
 * One named, typed attribute of a complex DOType.
 */
public interface DOAttribute {

  String getName();

  DOType getType();
}
