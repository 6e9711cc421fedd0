package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.ConfigurationElement;

import java.io.Serializable;
import java.util.Vector;

/**
 * A query in the rule language ("FIND ALL X", "FIND X WHERE ..."), kept as its text; the name is
 * null for an unnamed query. Parsing the text comes with the rule language.
 */
public class Query extends ConfigurationElement {

  private String m_queryOnName;
  private String m_text;
  /** The names of the values the user is asked for; may be null. */
  Vector m_promptNames;
  FormInfo m_formInfo;
  private QueryPresentationInfo m_defaultPresentation;

  /** A query for all instances of the business object. */
  public Query( String entityName ) {
    this( entityName, "FIND ALL " + entityName );
  }

  /** A query on the business object or group, with its rule-language text. */
  public Query( String queryOnName, String text ) {
    m_queryOnName = queryOnName;
    m_text = text;
  }

  public String toRuleLanguageString() {
    return m_text;
  }

  /** The business object or group the query searches. */
  public String getQueryOnName() {
    return m_queryOnName;
  }

  public boolean hasPromptNames() {
    return m_promptNames != null && m_promptNames.size() > 0;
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
