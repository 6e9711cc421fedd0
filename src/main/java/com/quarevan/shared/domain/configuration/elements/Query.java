package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.ConfigurationElement;
import com.quarevan.shared.ruleparser.ASTLOPNode;
import com.quarevan.shared.ruleparser.ASTOrderByExpression;
import com.quarevan.shared.ruleparser.ASTQuery;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.ruleparser.RuleParser;

import java.io.Serializable;
import java.util.Vector;

/**
 * A query in the rule language ("FIND ALL X", "FIND X WHERE ..."), kept as its text; the name is
 * null for an unnamed query. The text is parsed on first use (RuleParser).
 */
public class Query extends ConfigurationElement {

  private String m_queryOnName;
  private String m_text;
  /** The names of the values the user is asked for; may be null. */
  Vector m_promptNames;
  FormInfo m_formInfo;
  private QueryPresentationInfo m_defaultPresentation;
  /** The parsed text; null until it is needed, or when the text does not parse. */
  private ASTQuery m_parsedQuery;

  /** A query for all instances of the business object. */
  public Query( String entityName ) {
    this( entityName, "FIND ALL " + entityName );
  }

  /** A query on the business object or group, with its rule-language text. */
  public Query( String queryOnName, String text ) {
    m_queryOnName = queryOnName;
    m_text = text;
  }

  /** A query read from its rule-language text; throws when it is not a query. */
  public static Query createFromRuleLanguageString( String text ) throws ParseException {
    ASTQuery parsed = RuleParser.parseQuery( text );
    Query query = new Query( parsed.getEntityName(), text );
    query.m_parsedQuery = parsed;
    return query;
  }

  public String toRuleLanguageString() {
    return m_text;
  }

  /** The ORDER BY items; empty when there are none or the text does not parse. */
  public ASTOrderByExpression[] getSortList() {
    ASTQuery query = getParsedQuery();
    return query == null ? new ASTOrderByExpression[ 0 ] : query.getSortList();
  }

  /**
   * Adds a condition to the query's own, with AND when isAnd is true, else with OR; the text
   * becomes FIND Obj WHERE ... with the query's ORDER BY.
   */
  public void addSearchCondition( IPredicateNode condition, boolean isAnd ) {
    ASTQuery query = getParsedQuery();
    IPredicateNode current = query == null ? null : query.getCondition();
    if( current != null )
      condition = new ASTLOPNode( 0, isAnd, current, condition );
    m_parsedQuery = new ASTQuery( m_queryOnName, false, condition, getSortList() );
    m_text = m_parsedQuery.toFullForm();
  }

  private ASTQuery getParsedQuery() {
    if( m_parsedQuery == null ) {
      try {
        m_parsedQuery = RuleParser.parseQuery( m_text );
      }
      catch( ParseException e ) {
        // the text stays as it is; it has no sort list and no condition to add to
      }
    }
    return m_parsedQuery;
  }

  /** The business object or group the query searches. */
  public String getQueryOnName() {
    return m_queryOnName;
  }

  public boolean hasPromptNames() {
    return m_promptNames != null && m_promptNames.size() > 0;
  }

  /** The names of the values the user is asked for; may be null. */
  public Vector getPromptNames() {
    return m_promptNames;
  }

  /** The search form of the query; may be null. */
  public FormInfo getFormInfo() {
    return m_formInfo;
  }

  /** May be null. */
  public QueryPresentationInfo getDefaultPresentation() {
    return m_defaultPresentation;
  }

  public void setDefaultPresentation( QueryPresentationInfo qpi ) {
    m_defaultPresentation = qpi;
  }

  /** The search form shown for a query. */
  public static class FormInfo implements Serializable {

    /** The object owning the form; null means the query's getQueryOnName(). */
    public String m_formOwner;
    public String m_formName;
    public boolean m_isSPA;
  }
}
