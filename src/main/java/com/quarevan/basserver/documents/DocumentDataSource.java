package com.quarevan.basserver.documents;

import com.quarevan.basserver.executionengine.rliproc.FactResolver;
import com.quarevan.basserver.executionengine.rliproc.SystemFunctionResolver;
import com.quarevan.basserver.persistence.IResultSet;
import com.quarevan.shared.domain.operation.IDocumentDataSource;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleengine.SemanticRuleAnalysis;
import com.quarevan.shared.ruleparser.ASTTagStatement;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INode;
import com.quarevan.shared.ruleparser.IPredicateNode;

/**
 * The data of a document fill. Tags, conditions and expressions are evaluated in the rule
 * language against the objects of the fact resolver's store, where the current row of the result
 * set (if any) stands in for every object of its name. A child, the data source of a
 * sub-document, starts from a copy of its parent's objects.
 */
public class DocumentDataSource implements IDocumentDataSource {

  private FactResolver m_resolver;
  private SystemFunctionResolver m_functionResolver;
  private IResultSet m_resultSet;
  private int m_row;

  public DocumentDataSource( FactResolver resolver, SystemFunctionResolver functionResolver ) {
    m_resolver = resolver;
    m_functionResolver = functionResolver;
  }

  /** A data source over the rows, seeing the current objects of the parent too. */
  public static DocumentDataSource createChild( DocumentDataSource parent, IResultSet resultSet ) {
    FactResolver resolver = new FactResolver( parent.m_resolver.getFactStore().copy(), parent.m_resolver );
    DocumentDataSource child = new DocumentDataSource( resolver, parent.m_functionResolver );
    child.setResultSet( resultSet );
    return child;
  }

  public void setFunctionResolver( SystemFunctionResolver resolver ) {
    m_functionResolver = resolver;
  }

  /** Sets the rows and moves to the first one. */
  public void setResultSet( IResultSet resultSet ) {
    m_resultSet = resultSet;
    m_row = -1;
    next();
  }

  /** Moves to the next row of the result set; false when there is none. */
  public boolean next() {
    IEntity[] rows = m_resultSet == null ? null : m_resultSet.getEntities();
    if( rows == null || m_row + 1 >= rows.length )
      return false;
    IEntity row = rows[ ++m_row ];
    m_resolver.getFactStore().removeObjectById( row.getName(), -1 );
    m_resolver.getFactStore().addObject( row, new WSContextInfo( 1 ) );
    return true;
  }

  /**
   * The value of a template tag: an expression with an optional format (the value shown as the
   * document shows it, unless unformatted is true), or the Boolean of a SHOW condition. An object
   * name gives its EntityIdAndName; a DocEngineInstruction is returned unchanged.
   */
  public Object getExpressionValue( String tagText, boolean unformatted ) throws Exception {
    ASTTagStatement tag = RuleUtils.getTagStatement( tagText );
    INode parsed = tag.getShowCondition() != null ? tag.getShowCondition() : tag.getArithmeticNode();
    if( parsed == null )
      return null;
    SemanticRuleAnalysis.resolveAttributeIdentifiers( parsed.getAttributeIdentifiers(), null, m_resolver.getDomainVersion(), null );
    if( tag.getShowCondition() != null )
      return evaluate( tag.getShowCondition() );
    IArithmeticNode node = tag.getArithmeticNode();
    Object value = calculate( node );
    return unformatted ? value : RuleUtils.formatCalculationResult( value, tag.getFormat(), m_functionResolver.getTimezone(),
        m_functionResolver.getLocale(), node, false, null );
  }

  /** The Boolean of a rule-language condition; throws when the text is not one. */
  public Object evaluateCondition( String predicate ) throws Exception {
    return evaluate( RuleUtils.validatePredicateExpression( predicate, m_resolver.getDomainVersion() ) );
  }

  /** The value of a rule-language expression; throws when the text is not one. */
  public Object getExpressionValueForCalcs( String expression ) throws Exception {
    return calculate( RuleUtils.validateArithmeticExpression( expression, m_resolver.getDomainVersion() ) );
  }

  private Boolean evaluate( IPredicateNode condition ) throws Exception {
    DocumentDataSource previous = enter();
    try {
      return Boolean.valueOf( m_functionResolver.evaluate( condition, facts( condition ), null ) );
    }
    finally {
      m_functionResolver.setDataSource( previous );
    }
  }

  private Object calculate( IArithmeticNode node ) throws Exception {
    DocumentDataSource previous = enter();
    try {
      return node.calculate( facts( node ), null, m_functionResolver );
    }
    finally {
      m_functionResolver.setDataSource( previous );
    }
  }

  /** Makes this the function resolver's data source while a value is evaluated; returns the one it had. */
  private DocumentDataSource enter() {
    DocumentDataSource previous = m_functionResolver.getDataSource();
    m_functionResolver.setDataSource( this );
    return previous;
  }

  private FactsTuple facts( INode node ) {
    return m_resolver.resolveFacts( node.getRequiredFactPatterns( m_functionResolver ) ).facts;
  }
}
