package com.quarevan.basserver.executionengine;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.basserver.documents.DocumentDataSource;
import com.quarevan.basserver.documents.DocumentTemplateManager;
import com.quarevan.basserver.documents.QueryContext;
import com.quarevan.basserver.executionengine.rliproc.SystemFunctionResolver;
import com.quarevan.basserver.persistence.EntityResultSet;
import com.quarevan.basserver.persistence.IResultSet;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.ReportResult;
import com.quarevan.shared.docengines.IDocEngineClient;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.IDocTemplateDefinition;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.operation.IDocumentDataSource;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.xml.ILocaleProvider;

import java.util.Map;
import java.util.Vector;

/**
 * Runs the queries and fills the documents of a request. It is also the context of the documents
 * it fills, answering the document engine's callbacks.
 */
public class RequestExecutor implements com.quarevan.basserver.documents.ExecutionContext {

  private RequestContext m_context;
  private ExecutionEngine m_engine;
  /** The data source of the fill under way. */
  private DocumentDataSource m_dataSource;

  /** What runQuery found. */
  public static class QueryRunResult {

    public IResultSet resultSet;

    QueryRunResult( IResultSet resultSet ) {
      this.resultSet = resultSet;
    }
  }

  public RequestExecutor( RequestContext rc, ExecutionEngine engine ) {
    m_context = rc;
    m_engine = engine;
  }

  /**
   * Runs a stored or rule-language query in the request's business space version (see
   * ExecutionEngine.doExecuteQuery: the condition is evaluated for each candidate alone).
   * @param firstRow 1-based; null for the first
   * @param rowCount null for all rows
   * @param dataSource not used, nor resolver and the flags
   */
  public QueryRunResult runQuery( Query query, Integer firstRow, Integer rowCount, boolean c, boolean d, IDocumentDataSource dataSource,
      INodeHelper resolver, boolean e, boolean f, boolean g ) throws Exception {
    IEntity[] entities = m_engine.doExecuteQuery( m_context, query, firstRow, rowCount, false, null, null, false, false ).getEntities();
    return new QueryRunResult( new EntityResultSet( entities, query.getQueryOnName() ) );
  }

  /**
   * Fills the document template of the business space version from the data source, once for
   * each row of its result set; several documents are merged into one.
   */
  public ReportResult generateDocument( String templateName, Map parameterValues, DocumentDataSource dataSource,
      IDocEngineClient.PrintOptions printOptions, boolean generateFiles, int codePage ) throws Exception {
    IDocTemplateDefinition definition = m_context.businessSpaceVersion.getDocumentTemplate( templateName );
    if( definition == null || definition.getTemplate() == null )
      throw new ExecutionException( "Unknown document template " + templateName, -1, false );
    DocumentTemplateManager manager = ServerManager.getInstance().getDocumentTemplateManager();
    m_dataSource = dataSource;
    Vector documents = new Vector();
    ReportResult result;
    do {
      result = manager.fillTemplate( definition.getTemplate(), parameterValues, dataSource, this, m_context.businessSpaceVersion, codePage,
          printOptions, generateFiles, m_context.getPersistenceContext() );
      documents.add( result.getFirstReport() );
    } while( dataSource != null && dataSource.next() );
    if( documents.size() == 1 )
      return result;
    ReportResult merged = new ReportResult();
    merged.addReport( manager.mergeDocuments( documents ) );
    return merged;
  }

  /** The template itself: templates have no variants. */
  public DataPresentationTemplate resolveTemplate( DataPresentationTemplate template, IDomainVersion domainVersion ) {
    return template;
  }

  public IResultSet runQuery( Query query, QueryContext context, INodeHelper nodeHelper ) throws Exception {
    return runQuery( query, null, null, false, false, m_dataSource, nodeHelper, false, false, false ).resultSet;
  }

  /** The user-defined template made from the stored object of that name in the document's data. */
  public IDocTemplateDefinition getUserDefinedTemplate( String entityName ) throws Exception {
    Object ref = m_dataSource == null ? null : m_dataSource.getExpressionValue( entityName, true );
    if( !( ref instanceof EntityIdAndName ) )
      return null;
    IEntity entity = m_engine.getEntity( m_context, ( ( EntityIdAndName )ref ).m_name, ( ( EntityIdAndName )ref ).m_id );
    return entity == null ? null : ServerManager.getInstance().getDocumentTemplateManager().createUserDefinedTemplate( entity, m_engine,
        new RuntimeModel( m_context.businessSpaceVersion ) );
  }

  /** The strings and locale of the request's user. */
  public ILocaleProvider getLocaleProvider() {
    final SystemFunctionResolver helper = new SystemFunctionResolver( m_context );
    return new ILocaleProvider() {

      public String getString( String key, String defaultString ) {
        String text = key == null ? defaultString : key;
        String translation = helper.getLocaleString( text );
        return translation == null || translation.equals( text ) ? defaultString : translation;
      }

      public BASLocale getLocale() {
        return helper.getLocale();
      }
    };
  }
}
