package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;

import org.openadaptor.dataobjects.SDOType;

/**
 * The base type names of attributes as the user sees them: "Yes/No", "Date", "Timestamp",
 * "Number" and "Text"; any other type goes by its own name.
 */
public class BaseTypeConverter {

  public static String getName( EntityAttribute attr ) {
    String name = attr.getType().getName();
    if( name.equals( SDOType.BOOLEAN.getName() ) )
      return "Yes/No";
    if( name.equals( SDOType.DATE.getName() ) )
      return "Date";
    if( name.equals( SDOType.DATETIME.getName() ) )
      return "Timestamp";
    if( name.equals( SDOType.INT.getName() ) || name.equals( SDOType.LONG.getName() ) || name.equals( SDOType.DOUBLE.getName() )
        || name.equals( SDOType.FLOAT.getName() ) )
      return "Number";
    if( name.equals( SDOType.STRING.getName() ) )
      return "Text";
    return name;
  }
}
