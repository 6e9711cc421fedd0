/*
 * Interface through which a document engine, while filling, calls back for report query results,
 * user-defined templates, locales and the template folder; the first three match
 * ExecutionContext's methods, which answer them, and getTemplatePath also takes the request's
 * TransactionContext.
 */
package com.quarevan.basserver.documents;

import com.quarevan.basserver.bsmanager.TransactionContext;
import com.quarevan.basserver.persistence.IResultSet;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.IDocTemplateDefinition;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.xml.ILocaleProvider;

/**
 * The callbacks a document engine gets while it fills a template (DocumentTemplateManager).
 */
public interface IDocEngineHelper {

  /**
   * The QueryContext reaches ExecutionContext.runQuery unchanged.
   */
  IResultSet runQuery( Query query, QueryContext context, INodeHelper nodeHelper ) throws Exception;

  /**
   * Null when no such template exists.
   */
  IDocTemplateDefinition getUserDefinedTemplate( String entityName ) throws Exception;

  /**
   * The result may be null, so engines must check it.
   */
  ILocaleProvider getLocaleProvider();

  /** The folder holding the files of the template. */
  String getTemplatePath( DataPresentationTemplate template, IDomainVersion domainVersion, TransactionContext tx ) throws Exception;
}
