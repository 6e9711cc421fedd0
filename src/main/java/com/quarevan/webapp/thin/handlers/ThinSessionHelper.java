package com.quarevan.webapp.thin.handlers;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.xml.ILocaleProvider;
import com.quarevan.webapp.common.WebAppUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * What the thin client keeps per HTTP session: its locale provider and its unsaved objects
 * (templates, under negative local ids); and the resources published for the browser.
 */
public class ThinSessionHelper {

  /** Session attribute, Boolean.TRUE when the session belongs to the native mobile app. */
  public static final String NATIVE_MOBILE = "BAS_NativeMobile";
  /** Folder of the web application that published resources are written to. */
  private static final String PUBLISHED_FOLDER = "published";
  private static final String LOCALE_PROVIDER = "BAS_LocaleProvider";
  private static final String TEMPLATES = "BAS_Templates";
  /** Hashtable of the engine's global id (Long) by local id (Long), noted by mapToGlobalId. */
  private static final String GLOBAL_IDS = "BAS_GlobalIds";
  /** Hashtable of templates by association "&lt;attribute&gt;#&lt;parent id&gt;", noted by bindTemplate. */
  private static final String BOUND_TEMPLATES = "BAS_BoundTemplates";
  /** Hashtable of IEntity by "&lt;object name&gt;_&lt;id&gt;". */
  private static final String REGISTERED_ENTITIES = "BAS_RegisteredEntities";
  /** Session attribute, Boolean.TRUE while a presentation is written as XML. */
  private static final String XML_RENDERING = "BAS_XmlRendering";
  /**
   * The local id (Long) of every registered template. A template belongs to one session, so its
   * id is found without the session; the map lets go of templates nobody holds.
   */
  private static final Map TEMPLATE_IDS = Collections.synchronizedMap( new WeakHashMap() );

  /** The session's locale provider, made on first use; never null. */
  public static WebLocaleProvider getLocaleProvider( HttpSession session, ServletContext context ) {
    WebLocaleProvider provider = ( WebLocaleProvider )session.getAttribute( LOCALE_PROVIDER );
    if( provider == null ) {
      provider = new WebLocaleProvider( session, context );
      session.setAttribute( LOCALE_PROVIDER, provider );
    }
    return provider;
  }

  /** The locale provider as the session information that the section encoders take. */
  public static ILocaleProvider getSessionInfo( HttpSession session, ServletContext context ) {
    return getLocaleProvider( session, context );
  }

  /** The local id of the template, a negative number; the same template keeps its id. */
  public static long registerTemplate( IEntityTemplate template, HttpSession session ) {
    Hashtable templates = getTemplates( session );
    synchronized( templates ) {
      long localId = getTemplateId( template );
      if( localId < 0 && templates.get( Long.valueOf( localId ) ) == template )
        return localId;
      localId = -( templates.size() + 1 );
      templates.put( Long.valueOf( localId ), template );
      TEMPLATE_IDS.put( template, Long.valueOf( localId ) );
      return localId;
    }
  }

  public static long registerSessionObject( IEntityTemplate template, HttpSession session ) {
    return registerTemplate( template, session );
  }

  /** The id the template is registered under; 0 when it is not registered. */
  public static long getTemplateId( IEntityTemplate template ) {
    Long localId = ( Long )TEMPLATE_IDS.get( template );
    return localId == null ? 0 : localId.longValue();
  }

  public static long getLocalId( IEntityTemplate template ) {
    return getTemplateId( template );
  }

  /** The local id of a context template handed to a grid; the template is registered when it is not. */
  public static long getTemplateObjectId( IEntityTemplate template, HttpSession session ) {
    return registerTemplate( template, session );
  }

  /** The template registered under the local id, or null. */
  public static IEntityTemplate getTemplate( long localId, HttpSession session ) {
    return ( IEntityTemplate )getSessionObject( localId, session );
  }

  /** The object held under the local id, or null. */
  public static Object getSessionObject( long localId, HttpSession session ) {
    return getTemplates( session ).get( Long.valueOf( localId ) );
  }

  /** Notes the id under which the engine holds the session object of the local id. */
  public static void mapToGlobalId( long localId, Long globalId, HttpSession session ) throws Exception {
    getTable( GLOBAL_IDS, session ).put( Long.valueOf( localId ), globalId );
  }

  /**
   * Registers a new template of an embedded form and keeps it under the association
   * "&lt;attribute&gt;#&lt;parent id&gt;", such as "Address#42".
   */
  public static void bindTemplate( IEntityTemplate template, String associationName, HttpSession session ) throws Exception {
    registerTemplate( template, session );
    getTable( BOUND_TEMPLATES, session ).put( associationName, template );
  }

  /** The entity registered under "&lt;object name&gt;_&lt;id&gt;", or null. */
  public static IEntity getRegisteredEntity( String key, HttpSession session ) {
    return ( IEntity )getTable( REGISTERED_ENTITIES, session ).get( key );
  }

  /** Marks the session as writing a presentation until endXmlRendering. */
  public static void beginXmlRendering( HttpSession session ) throws Exception {
    session.setAttribute( XML_RENDERING, Boolean.TRUE );
  }

  public static void endXmlRendering( HttpSession session ) throws Exception {
    session.removeAttribute( XML_RENDERING );
  }

  private static Hashtable getTemplates( HttpSession session ) {
    return getTable( TEMPLATES, session );
  }

  /** The session's Hashtable under the attribute, made on first use. */
  private static synchronized Hashtable getTable( String attribute, HttpSession session ) {
    Hashtable table = ( Hashtable )session.getAttribute( attribute );
    if( table == null ) {
      table = new Hashtable();
      session.setAttribute( attribute, table );
    }
    return table;
  }

  /**
   * Writes the resource as a new file of the web application folder, which serves it as a static
   * file, and returns its URL relative to that folder.
   * @param name the file name without extension; null for the resource's own
   * @param extension null for the extension of the resource's name
   * @param inline true when the browser shows the file in the page
   * @param customForm true for the HTML of a custom form; files are published alike in both cases
   */
  public static String publishResource( BinaryResource resource, String name, String extension, boolean inline,
      boolean customForm, HttpSession session, ServletContext context ) throws Exception {
    String ownName = resource.getName() == null ? "resource" : resource.getName();
    int dot = ownName.lastIndexOf( '.' );
    if( name == null )
      name = dot < 0 ? ownName : ownName.substring( 0, dot );
    if( extension == null )
      extension = dot < 0 ? "" : ownName.substring( dot + 1 );
    File folder = new File( WebAppUtils.getWebApplicationDirectory( context ) + PUBLISHED_FOLDER );
    folder.mkdirs();
    String suffix = extension.length() == 0 ? "" : "." + extension;
    File file = Files.createTempFile( folder.toPath(), name.replaceAll( "[^A-Za-z0-9_-]", "_" ) + "_", suffix ).toFile();
    file.deleteOnExit();
    FileUtils.writeFile( resource.getData(), file.getPath() );
    return PUBLISHED_FOLDER + "/" + file.getName();
  }

  public static String getInlineResourceUrl( BinaryResource resource, String name, String extension, boolean inline,
      boolean customForm, HttpSession session, ServletContext context ) throws Exception {
    return publishResource( resource, name, extension, inline, customForm, session, context );
  }

  public static boolean isNativeMobileSession( HttpSession session ) {
    return Boolean.TRUE.equals( session.getAttribute( NATIVE_MOBILE ) );
  }
}
