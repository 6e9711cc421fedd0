// Stands in for a document engine (a renderer plugged into the server through the DocumentEngines
// setting): it fills HTML and text templates, joins documents and "prints" into a spool folder.
package com.quarevan.docengines.html;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.basserver.bsmanager.TransactionContext;
import com.quarevan.basserver.documents.DocumentException;
import com.quarevan.basserver.documents.IDocEngineHelper;
import com.quarevan.basserver.documents.IDocumentEngine;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.ReportResult;
import com.quarevan.shared.docengines.DocEngineInstruction;
import com.quarevan.shared.docengines.IDocEngineClient;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.operation.IDocumentDataSource;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.UndefinedValue;
import com.quarevan.shared.xml.ParserUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The engine of template type HTML (files *.html; a *.txt main file is filled the same way, its
 * values unescaped). Each tag {@code <<text>>} of the template's main file is replaced by
 * IDocumentDataSource.getExpressionValue( text, false ), or by what an instruction asks for: a
 * table (2) as an HTML table, a sub-document (3) inserted, and the part between a list-table start
 * (4) and its end (5) repeated for each object of the list, where a tag "&lt;object&gt;.&lt;attribute&gt;"
 * naming the row's object takes the row's value. The engine is its own client.
 */
public class HtmlDocumentEngine implements IDocumentEngine, IDocEngineClient {

  private static final Pattern TAG = Pattern.compile( "<<(.*?)>>", Pattern.DOTALL );

  public IDocEngineClient getClientEngine() {
    return this;
  }

  public String getTemplateType() {
    return "HTML";
  }

  public String getTemplateFileType() {
    return "html";
  }

  public ReportResult fillWithData( String templatePath, Map parameterValues, IDocumentDataSource dataSource, DataPresentationTemplate template,
      IDocEngineHelper helper, IDomainVersion domainVersion, int codePage, IDocEngineClient.PrintOptions printOptions, boolean generateFiles,
      TransactionContext tx ) throws Exception {
    String fileName = template.getLoadedTemplate().getName();
    byte[] data = FileUtils.readFile( templatePath + "/" + fileName );
    if( data == null )
      throw new DocumentException( "The file " + fileName + " of the document template " + template.getName() + " is not found" );
    Vector parts = split( new String( data, StandardCharsets.UTF_8 ) );
    StringBuffer document = new StringBuffer();
    fill( parts, 0, parts.size(), null, dataSource, fileName.toLowerCase().endsWith( "html" ), document );
    ReportResult result = new ReportResult();
    result.addReport( new BinaryResource( fileName, document.toString().getBytes( StandardCharsets.UTF_8 ) ) );
    return result;
  }

  /** The text around the tags at even indexes, the tag texts at odd ones. */
  private static Vector split( String text ) {
    Vector parts = new Vector();
    Matcher matcher = TAG.matcher( text );
    int end = 0;
    while( matcher.find() ) {
      parts.add( text.substring( end, matcher.start() ) );
      parts.add( matcher.group( 1 ).trim() );
      end = matcher.end();
    }
    parts.add( text.substring( end ) );
    return parts;
  }

  /** Appends the parts from (inclusive) to (exclusive) filled; row is the list-table row, or null. */
  private void fill( Vector parts, int from, int to, IEntity row, IDocumentDataSource dataSource, boolean html, StringBuffer out ) throws Exception {
    for( int i = from; i < to; i++ ) {
      if( i % 2 == 0 ) {
        out.append( parts.get( i ) );
        continue;
      }
      Object value = valueOf( ( String )parts.get( i ), row, dataSource );
      if( !( value instanceof DocEngineInstruction ) ) {
        out.append( html ? ParserUtils.toXMLString( text( value ) ) : text( value ) );
        continue;
      }
      DocEngineInstruction instruction = ( DocEngineInstruction )value;
      if( instruction.getCode() == DocEngineInstruction.TABLE )
        appendTable( ( DocEngineInstruction.TableToPrint )instruction.getData(), out );
      else if( instruction.getCode() == DocEngineInstruction.SUB_DOCUMENT ) {
        BinaryResource report = instruction.getData() == null ? null : ( ( ReportResult )instruction.getData() ).getFirstReport();
        if( report != null && report.getData() != null )
          out.append( new String( report.getData(), StandardCharsets.UTF_8 ) );
      }
      else if( instruction.getCode() == DocEngineInstruction.LIST_TABLE_START ) {
        IEntity[] rows = ( IEntity[] )instruction.getData();
        int end = findListTableEnd( parts, i + 2, to, rows, dataSource );
        for( int r = 0; r < rows.length; r++ )
          fill( parts, i + 1, end, rows[ r ], dataSource, html, out );
        i = end;
      }
    }
  }

  /** The index of the tag ending the list table, or to; tags naming the rows' object are skipped. */
  private int findListTableEnd( Vector parts, int from, int to, IEntity[] rows, IDocumentDataSource dataSource ) throws Exception {
    for( int i = from; i < to; i += 2 ) {
      String tag = ( String )parts.get( i );
      if( rows.length > 0 && tag.startsWith( rows[ 0 ].getName() + "." ) )
        continue;
      Object value = dataSource.getExpressionValue( tag, false );
      if( value instanceof DocEngineInstruction && ( ( DocEngineInstruction )value ).getCode() == DocEngineInstruction.LIST_TABLE_END )
        return i;
    }
    return to;
  }

  private static Object valueOf( String tag, IEntity row, IDocumentDataSource dataSource ) throws Exception {
    if( row != null && tag.startsWith( row.getName() + "." ) )
      return row.getAttributeValue( tag.substring( row.getName().length() + 1 ) );
    return dataSource.getExpressionValue( tag, false );
  }

  private static String text( Object value ) {
    Object text = TypeUtils.convertValue( value, String.class, null );
    return text == null || text instanceof UndefinedValue ? "" : text.toString();
  }

  private static void appendTable( DocEngineInstruction.TableToPrint table, StringBuffer out ) {
    out.append( "<table>\n<tr>" );
    for( Iterator it = table.m_colNames.iterator(); it.hasNext(); )
      out.append( "<th>" ).append( ParserUtils.toXMLString( text( it.next() ) ) ).append( "</th>" );
    out.append( "</tr>\n" );
    for( Iterator rows = table.m_data.iterator(); rows.hasNext(); ) {
      out.append( "<tr>" );
      for( Iterator cells = ( ( Vector )rows.next() ).iterator(); cells.hasNext(); )
        out.append( "<td>" ).append( ParserUtils.toXMLString( text( cells.next() ) ) ).append( "</td>" );
      out.append( "</tr>\n" );
    }
    out.append( "</table>" );
  }

  /** Joins the documents in order; the result has the first one's name. */
  public BinaryResource mergeDocuments( Vector documents ) throws Exception {
    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    for( Iterator it = documents.iterator(); it.hasNext(); ) {
      byte[] data = ( ( BinaryResource )it.next() ).getData();
      if( data != null )
        joined.write( data );
    }
    return new BinaryResource( ( ( BinaryResource )documents.get( 0 ) ).getName(), joined.toByteArray() );
  }

  /** Copies the file into the folder of the setting PrinterSpoolFolder. */
  public void printFile( File file, IDocEngineClient.PrintOptions options ) throws Exception {
    Properties settings = ServerManager.getInstance().getSettings();
    String spoolFolder = settings == null ? null : settings.getProperty( "PrinterSpoolFolder" );
    if( spoolFolder == null )
      throw new Exception( "No printer: the setting PrinterSpoolFolder is not set" );
    FileUtils.writeFile( FileUtils.readFile( file.getPath() ), new File( spoolFolder, file.getName() ).getPath() );
  }

  /**
   * Writes the uploaded file into the folder; a zip archive is unpacked there (file names only),
   * its first *.html file being the main file.
   * @return the template, or null when an archive holds no *.html file
   */
  public DataPresentationTemplate createDynamicTemplate( String templateName, String fileName, byte[] data, String targetDirPath ) throws Exception {
    String mainName = new File( fileName ).getName();
    if( fileName.toLowerCase().endsWith( ".zip" ) ) {
      mainName = null;
      try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( data ) ) ) {
        for( ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry() ) {
          String name = new File( entry.getName() ).getName();
          if( entry.isDirectory() )
            continue;
          FileUtils.writeFile( zip.readAllBytes(), targetDirPath + "/" + name );
          if( mainName == null && name.toLowerCase().endsWith( "." + getTemplateFileType() ) )
            mainName = name;
        }
      }
      if( mainName == null )
        return null;
    }
    else
      FileUtils.writeFile( data, targetDirPath + "/" + mainName );
    return new DataPresentationTemplate( templateName, getTemplateType(), new BinaryResource( mainName, FileUtils.readFile( targetDirPath + "/" + mainName ) ) );
  }

  /** A template can be filled only when it has its main file. */
  public void initialiseTemplate( DataPresentationTemplate template, IDomainVersion domainVersion ) throws Exception {
    if( template.getLoadedTemplate() == null || template.getLoadedTemplate().getData() == null )
      throw new DocumentException( "The document template " + template.getName() + " has no main file" );
  }
}
