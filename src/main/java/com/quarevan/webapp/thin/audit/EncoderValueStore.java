package com.quarevan.webapp.thin.audit;

/**
 * A per-form cache of condition results (booleans) and &lt;&lt;tag&gt;&gt; values, keyed by the
 * condition or tag text; the two kinds are kept apart. setValue( name, null ) records the name
 * with a null value, and getBoolean of an unknown name is false.
 * <p>
 * The default methods are the names WebRuleEvaluator uses for the same six operations.
 */
public interface EncoderValueStore {

  boolean hasValue( String name );

  Object getValue( String name );

  void setValue( String name, Object value );

  boolean hasBoolean( String name );

  boolean getBoolean( String name );

  void setBoolean( String name, boolean value );

  default boolean hasCached( String condition ) {
    return hasBoolean( condition );
  }

  default boolean cachedResult( String condition ) {
    return getBoolean( condition );
  }

  default void store( String condition, boolean result ) {
    setBoolean( condition, result );
  }

  default boolean hasCachedValue( String tag ) {
    return hasValue( tag );
  }

  default Object cachedValue( String tag ) {
    return getValue( tag );
  }

  default void store( String tag, Object value ) {
    setValue( tag, value );
  }
}
