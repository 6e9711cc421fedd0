package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.ConfigurationElement;
import com.quarevan.shared.xml.IResourceProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A locale of the business space: its name, formats and string table.
 * <p>
 * String files (".lcl") are UTF-8 text with one LocaleString per line and four tab-separated
 * fields: key, text, translation, context. An empty key means none; a translation "@" stands
 * for the text itself. Backslash, tab and line breaks inside a field are written as "\\",
 * "\t", "\n" and "\r". Empty lines are skipped.
 */
public class BASLocale extends ConfigurationElement {

  String m_culture;
  String m_dateFormat;
  String m_timeFormat;
  private transient IResourceProvider m_provider;
  private transient Hashtable m_stringTable;

  /** A culture code such as "de-DE". */
  public String getCulture() {
    return m_culture;
  }

  /** The date pattern (SimpleDateFormat) of Date attributes. */
  public String getDateFormat() {
    return m_dateFormat;
  }

  /** The date-time pattern (SimpleDateFormat) of Timestamp attributes. */
  public String getTimeFormat() {
    return m_timeFormat;
  }

  /**
   * Sets where the string table comes from: the provider's resource "&lt;locale name&gt;.lcl".
   * @param reload true drops a table read before, so that getStringTable reads it again
   */
  public void setResourceProvider( IResourceProvider provider, boolean reload ) {
    m_provider = provider;
    if( reload )
      m_stringTable = null;
  }

  /** LocaleString by getKey(); null when there is no provider or no string file. */
  public Hashtable getStringTable() throws Exception {
    if( m_stringTable == null && m_provider != null ) {
      BinaryResource file = m_provider.getResource( getName() + ".lcl" );
      if( file != null ) {
        Hashtable table = new Hashtable();
        for( Iterator it = read( new ByteArrayInputStream( file.getData() ) ).iterator(); it.hasNext(); ) {
          LocaleString localeString = ( LocaleString )it.next();
          table.put( localeString.getKey(), localeString );
        }
        m_stringTable = table;
      }
    }
    return m_stringTable;
  }

  /** Reads a string file into a Vector of LocaleString. */
  public static Vector importFromFile( String path ) throws Exception {
    try( InputStream in = new FileInputStream( path ) ) {
      return read( in );
    }
  }

  /** Writes LocaleString elements into a string file. */
  public static void export( String path, Vector localeStrings ) throws Exception {
    try( Writer out = new OutputStreamWriter( new FileOutputStream( path ), StandardCharsets.UTF_8 ) ) {
      for( Iterator it = localeStrings.iterator(); it.hasNext(); ) {
        LocaleString s = ( LocaleString )it.next();
        out.write( escape( s.m_rawKey ) + "\t" + escape( s.m_string ) + "\t" + escape( s.m_translation ) + "\t"
            + escape( s.m_context ) + "\n" );
      }
    }
  }

  private static Vector read( InputStream in ) throws Exception {
    Vector strings = new Vector();
    BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
    for( String line = reader.readLine(); line != null; line = reader.readLine() ) {
      if( line.length() == 0 )
        continue;
      String[] fields = line.split( "\t", -1 );
      if( fields.length != 4 )
        throw new Exception( "A locale string line needs 4 tab-separated fields: " + line );
      strings.add( new LocaleString( unescape( fields[ 0 ] ), unescape( fields[ 1 ] ), unescape( fields[ 2 ] ),
          unescape( fields[ 3 ] ) ) );
    }
    return strings;
  }

  private static String escape( String field ) {
    if( field == null )
      return "";
    return field.replace( "\\", "\\\\" ).replace( "\t", "\\t" ).replace( "\n", "\\n" ).replace( "\r", "\\r" );
  }

  /** The empty field gives null. */
  private static String unescape( String field ) {
    if( field.length() == 0 )
      return null;
    StringBuffer buffer = new StringBuffer();
    for( int i = 0; i < field.length(); i++ ) {
      char c = field.charAt( i );
      if( c == '\\' && i + 1 < field.length() ) {
        c = field.charAt( ++i );
        c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
      }
      buffer.append( c );
    }
    return buffer.toString();
  }

  /**
   * A translatable string. Strings of the context "Client" are sent to the browser.
   */
  public static class LocaleString implements Serializable {

    private String m_rawKey;
    private String m_string;
    private String m_translation;
    private String m_context;

    /**
     * @param key the key, or null when the text itself is the key
     * @param translation the translation; "@" stands for the text itself
     */
    public LocaleString( String key, String text, String translation, String context ) {
      m_rawKey = key;
      m_string = text;
      m_translation = translation;
      m_context = context;
    }

    public String getTranslation() {
      return "@".equals( m_translation ) ? m_string : m_translation;
    }

    public boolean isClient() {
      return "Client".equals( m_context );
    }

    /** The untranslated text. */
    public String getString() {
      return m_string;
    }

    public void setDisplayTranslation( String translation ) {
      m_translation = translation;
    }

    public String getKey() {
      return m_rawKey == null ? m_string : m_rawKey;
    }

    /** May be null. */
    public String getRawKey() {
      return m_rawKey;
    }
  }
}
