package com.quarevan.basserver.documents;

import com.quarevan.basserver.persistence.IResultSet;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.IDocTemplateDefinition;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.xml.ILocaleProvider;

/**
 * The request a document is filled for, as DocumentTemplateManager.fillTemplate sees it: the
 * engine's IDocEngineHelper callbacks are answered from here.
 */
public interface ExecutionContext {

  /** The template actually filled: the given one or a variant of it; never null. */
  DataPresentationTemplate resolveTemplate( DataPresentationTemplate template, IDomainVersion domainVersion ) throws DocumentException;

  IResultSet runQuery( Query query, QueryContext context, INodeHelper nodeHelper ) throws Exception;

  /** The user-defined template made from the object of that name, or null. */
  IDocTemplateDefinition getUserDefinedTemplate( String entityName ) throws Exception;

  /** The locales of the application as they are now; may be null. */
  ILocaleProvider getLocaleProvider();
}
