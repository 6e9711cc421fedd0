package com.quarevan.basserver.bsmanager;

import com.quarevan.basserver.documents.DocumentTemplateManager;
import com.quarevan.basserver.executionengine.ExecutionContext;
import com.quarevan.basserver.executionengine.ExecutionEngine;
import com.quarevan.basserver.persistence.PersistenceManager;
import com.quarevan.shared.data.ServerInfo;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.DomainVersionImpl;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.operation.IEntityTemplate;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * The server, one per process. start() opens the database named by the settings key
 * DatabaseURL, loads every business space file (*.xml) of the folder DomainsFolder, creates the
 * tables, publishes the resources of each version through the DocumentTemplateManager, creates
 * the engine and the sessions, then stores the initial objects of each business space whose
 * table is empty. The server preferences are the settings keys Preference.&lt;number&gt;.
 */
public class ServerManager {

  private static final ServerManager instance = new ServerManager();

  private boolean started;
  private Properties settings;
  private File baseDir;
  private PersistenceManager persistenceManager;
  private ExecutionEngine executionEngine;
  private DocumentTemplateManager documentTemplateManager;
  private ServerInfo serverInfo;
  private Object productId;
  /** DomainVersionImpl by business space name. */
  private Hashtable domainVersions = new Hashtable();

  public static ServerManager getInstance() {
    return instance;
  }

  /** The web application folder the server was started with. */
  public File getBaseDir() {
    return baseDir;
  }

  /**
   * Starts the server.
   * @param baseDir the web application folder; relative paths of the settings resolve against it
   */
  public synchronized void start( Properties settings, File baseDir ) throws Exception {
    if( started )
      throw new IllegalStateException( "The server is already started" );
    this.settings = settings;
    this.baseDir = baseDir;
    persistenceManager = new PersistenceManager( settings.getProperty( "DatabaseURL" ) );
    try {
      documentTemplateManager = new DocumentTemplateManager( settings );
      File folder = resolve( baseDir, settings.getProperty( "DomainsFolder" ) );
      File[] files = folder.listFiles( ( dir, name ) -> name.endsWith( ".xml" ) );
      if( files == null )
        throw new Exception( "No domains folder: " + folder );
      Arrays.sort( files );
      for( int i = 0; i < files.length; i++ ) {
        DomainVersionImpl dv = DomainFactory.loadDomainVersion( files[ i ] );
        persistenceManager.createTables( dv );
        documentTemplateManager.extractResources( dv, new TransactionContext( dv ) );
        domainVersions.put( dv.getDomainName(), dv );
      }
      executionEngine = new ExecutionEngine( persistenceManager );
      SessionManager.instance = new SessionManager();
      serverInfo = new ServerInfo( readPreferences( settings ), -1, null );
      documentTemplateManager.fillDocEngineInfo( serverInfo );
      productId = settings.getProperty( "ProductId" );
      for( Iterator it = domainVersions.values().iterator(); it.hasNext(); )
        storeInitialObjects( ( DomainVersionImpl )it.next() );
    }
    catch( Exception e ) {
      stop();
      throw e;
    }
    started = true;
  }

  /** Creates, through the engine so that rules run, the initial objects whose table is empty. */
  private void storeInitialObjects( DomainVersionImpl dv ) throws Exception {
    HashSet filledNames = new HashSet();
    for( Iterator it = dv.getInitialObjects().iterator(); it.hasNext(); ) {
      String name = ( ( IEntityTemplate )it.next() ).getName();
      if( persistenceManager.loadEntities( dv, name ).length > 0 )
        filledNames.add( name );
    }
    ExecutionContext ctx = new ExecutionContext( null, null, executionEngine );
    ctx.domainVersion = dv;
    for( Iterator it = dv.getInitialObjects().iterator(); it.hasNext(); ) {
      IEntityTemplate template = ( IEntityTemplate )it.next();
      if( !filledNames.contains( template.getName() ) )
        executionEngine.createEntity( ctx, template, null );
    }
  }

  /** The server preferences table: the value of each key Preference.&lt;number&gt; by its number. */
  private static Hashtable readPreferences( Properties settings ) {
    Hashtable pdt = new Hashtable();
    for( Iterator it = settings.stringPropertyNames().iterator(); it.hasNext(); ) {
      String key = ( String )it.next();
      if( key.startsWith( "Preference." ) )
        pdt.put( Integer.valueOf( key.substring( "Preference.".length() ) ), settings.getProperty( key ) );
    }
    return pdt;
  }

  private static File resolve( File baseDir, String path ) {
    File file = new File( path );
    return file.isAbsolute() ? file : new File( baseDir, path );
  }

  public boolean isStarted() {
    return started;
  }

  /** Closes the database and forgets the business spaces. */
  public synchronized void stop() {
    started = false;
    settings = null;
    domainVersions.clear();
    executionEngine = null;
    if( documentTemplateManager != null )
      documentTemplateManager.close();
    documentTemplateManager = null;
    serverInfo = null;
    productId = null;
    if( persistenceManager != null )
      persistenceManager.close();
    persistenceManager = null;
  }

  /** The settings the server was started with; null before start. */
  public Properties getSettings() {
    return settings;
  }

  /** The loaded business space of that name, or null. */
  public IDomainVersion getDomainVersion( String businessSpace ) {
    return businessSpace == null ? null : ( IDomainVersion )domainVersions.get( businessSpace );
  }

  public Collection getDomainVersions() {
    return domainVersions.values();
  }

  public PersistenceManager getPersistenceManager() {
    return persistenceManager;
  }

  public ExecutionEngine getExecutionEngine() {
    return executionEngine;
  }

  public SessionManager getSessionManager() {
    return SessionManager.getInstance();
  }

  /** The manager created at start; null before start. */
  public DocumentTemplateManager getDocumentTemplateManager() {
    return documentTemplateManager;
  }

  /** Null when the server is not started; its document engines come from fillDocEngineInfo. */
  public ServerInfo getServerInfo() {
    return serverInfo;
  }

  /** The product id of this installation (settings key ProductId), or null. */
  public Object getProductId() {
    return productId;
  }
}
