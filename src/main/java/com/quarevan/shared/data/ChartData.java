/*
 * Reads and writes a chart definition as XML. ChartDataParser, a SAX handler, starts a new
 * ChartParser at each chart element and fills its ChartData with the chart attributes and one
 * ChartSeries per series element. toXML writes the same shape back. On reading, min and max are
 * taken out of a series' attribute map into their own fields; on writing, they are appended after
 * the other attributes, which keep their order.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A chart definition, kept in a chart layout cell as XML:
 * <pre>
 * &lt;chart type="bar" title="Sales"&gt;
 *   &lt;series name="Amount" min="0" max="Customer.Limit"/&gt;
 * &lt;/chart&gt;
 * </pre>
 * Attributes other than min and max are kept as written.
 */
public class ChartData implements Serializable {

  public static class ChartSeries implements Serializable {
    public String m_minValue;
    public String m_maxValue;
    /**
     * LinkedHashMap keeps the attributes in document order, and toXML writes them back in that
     * order.
     */
    public LinkedHashMap m_attributes = new LinkedHashMap();
  }

  /** Reads one chart; after parsing, m_subParser.m_cd holds it. */
  public static class ChartDataParser extends DefaultHandler {
    public ChartParser m_subParser;

    public void startElement( String uri, String localName, String qName, Attributes attributes ) {
      // A second chart element replaces m_subParser, so only the last chart read survives.
      if( qName.equals( "chart" ) ) {
        m_subParser = new ChartParser();
        m_subParser.m_cd.m_attributes = readAttributes( attributes );
      }
      else if( qName.equals( "series" ) && m_subParser != null ) {
        ChartSeries series = new ChartSeries();
        series.m_attributes = readAttributes( attributes );
        // remove takes min and max out of the map so writeAttributes does not write them twice.
        // For example, min="0" max="Customer.Limit" gives m_minValue "0" and m_maxValue
        // "Customer.Limit", and a missing attribute leaves its field null.
        series.m_minValue = ( String ) series.m_attributes.remove( "min" );
        series.m_maxValue = ( String ) series.m_attributes.remove( "max" );
        m_subParser.m_cd.m_series.add( series );
      }
    }

    private static LinkedHashMap readAttributes( Attributes attributes ) {
      LinkedHashMap map = new LinkedHashMap();
      // Keys are the qualified names as written, such as title.
      for( int i = 0; i < attributes.getLength(); i++ )
        map.put( attributes.getQName( i ), attributes.getValue( i ) );
      return map;
    }
  }

  /** Holds the chart that the parser has read. */
  public static class ChartParser {
    public ChartData m_cd = new ChartData();
  }

  private LinkedHashMap m_attributes = new LinkedHashMap();
  private Vector m_series = new Vector();

  public Vector getSeries() {
    return m_series;
  }

  public void setSeries( Vector series ) {
    m_series = series;
  }

  /**
   * indent places spaces before the opening chart tag only; series elements and the closing tag
   * follow on the same line.
   */
  public String toXML( int indent, IXMLHelper helper ) {
    StringBuffer buffer = new StringBuffer();
    for( int i = 0; i < indent; i++ )
      buffer.append( ' ' );
    buffer.append( "<chart" );
    writeAttributes( m_attributes, buffer );
    buffer.append( ">" );
    // A null series vector writes an empty chart element with its attributes.
    if( m_series != null )
      for( Iterator it = m_series.iterator(); it.hasNext(); ) {
        ChartSeries series = ( ChartSeries ) it.next();
        buffer.append( "<series" );
        writeAttributes( series.m_attributes, buffer );
        // A null min or max is left out, so an absent value stays absent after a round trip.
        if( series.m_minValue != null )
          buffer.append( " min=\"" ).append( ParserUtils.toXMLString( series.m_minValue ) ).append( "\"" );
        if( series.m_maxValue != null )
          buffer.append( " max=\"" ).append( ParserUtils.toXMLString( series.m_maxValue ) ).append( "\"" );
        buffer.append( "/>" );
      }
    buffer.append( "</chart>" );
    return buffer.toString();
  }

  private static void writeAttributes( Map attributes, StringBuffer buffer ) {
    for( Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = ( Map.Entry ) it.next();
      // Each value passes through ParserUtils.toXMLString and must be a String, or the cast fails.
      buffer.append( " " ).append( entry.getKey() ).append( "=\"" ).append( ParserUtils.toXMLString( ( String ) entry.getValue() ) ).append( "\"" );
    }
  }
}
