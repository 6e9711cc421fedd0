package com.quarevan.shared.domain.operation;

/**
 * The data source of a document fill.
 */
public interface IDocumentDataSource {

  /**
   * The value of an expression of the current record; an object name gives an EntityIdAndName.
   * The meaning of the flag is left to the implementation; callers pass false for object names.
   */
  Object getExpressionValue( String expression, boolean flag ) throws Exception;
}
