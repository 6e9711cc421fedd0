package com.quarevan.shared.domain.operation;

/**
 * The data source of a document fill.
 */
public interface IDocumentDataSource {

  /**
   * The value of an expression of the current record; an object name gives an EntityIdAndName.
   * With unformatted true the value itself is returned, otherwise the value as the document shows it.
   */
  Object getExpressionValue( String expression, boolean unformatted ) throws Exception;
}
