package com.quarevan.webapp.thin.handlers;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.webapp.common.WebAppUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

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

  /** The session's locale provider, made on first use; never null. */
  public static WebLocaleProvider getLocaleProvider( HttpSession session, ServletContext context ) {
    WebLocaleProvider provider = ( WebLocaleProvider )session.getAttribute( LOCALE_PROVIDER );
    if( provider == null ) {
      provider = new WebLocaleProvider( session, context );
      session.setAttribute( LOCALE_PROVIDER, provider );
    }
    return provider;
  }

  /** The local id of the template, a negative number; the same template keeps its id. */
  public static long registerTemplate( IEntityTemplate template, HttpSession session ) {
    Hashtable templates = getTemplates( session );
    synchronized( templates ) {
      for( Iterator it = templates.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = ( Map.Entry )it.next();
        if( entry.getValue() == template )
          return ( ( Long )entry.getKey() ).longValue();
      }
      long localId = -( templates.size() + 1 );
      templates.put( Long.valueOf( localId ), template );
      return localId;
    }
  }

  public static long registerSessionObject( IEntityTemplate template, HttpSession session ) {
    return registerTemplate( template, session );
  }

  /** The template registered under the local id, or null. */
  public static IEntityTemplate getTemplate( long localId, HttpSession session ) {
    return ( IEntityTemplate )getTemplates( session ).get( Long.valueOf( localId ) );
  }

  private static Hashtable getTemplates( HttpSession session ) {
    Hashtable templates = ( Hashtable )session.getAttribute( TEMPLATES );
    if( templates == null ) {
      templates = new Hashtable();
      session.setAttribute( TEMPLATES, templates );
    }
    return templates;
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
