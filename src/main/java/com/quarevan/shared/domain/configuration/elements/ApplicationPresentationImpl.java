/*
 * Models a visual perspective as frames, each tying an area number to an optional page, and serves
 * as a resource container. Files come through a transient provider, so setResourceProvider must
 * run before fetchResources. The fetched groups stay cached in the inherited loaded-resources
 * field until a reload clears them. toXML walks the frames in order and hands each page's markup
 * to BASPage.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.ConfigurationElement;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IResourceContainer;
import com.quarevan.shared.xml.IResourceProvider;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A visual perspective: frames, each showing a page. Each of its resource groups is one file,
 * named by the group key.
 */
public class ApplicationPresentationImpl extends ConfigurationElement implements IApplicationPresentation, IResourceContainer {

  /** VPFrame elements. */
  Vector m_frames = new Vector();
  private transient IResourceProvider m_provider;

  /** The frame of the area, or null. */
  public VPFrame findFrame( int area ) {
    for( Iterator it = m_frames.iterator(); it.hasNext(); ) {
      VPFrame frame = ( VPFrame )it.next();
      // When several frames share an area, the first one in list order wins.
      if( frame.m_area == area )
        return frame;
    }
    return null;
  }

  public void setResourceProvider( IResourceProvider provider, boolean reload ) {
    m_provider = provider;
    if( reload )
      nullLoadedResources();
  }

  public void fetchResources() throws Exception {
    // If the resources were already fetched or no groups are declared, this returns at once. A
    // cached result is kept until setResourceProvider is called with reload true.
    if( m_loadedResources != null || m_groupKeys == null )
      return;
    Vector loaded = new Vector();
    for( Iterator it = m_groupKeys.iterator(); it.hasNext(); ) {
      ElementKey key = ( ElementKey )it.next();
      BinaryResource file = m_provider.getResource( key.toDelimitedString() );
      // A group whose file the provider does not have is left out instead of being stored empty.
      if( file != null )
        loaded.add( new ResourceGroup( key, new BinaryResource[]{ file } ) );
    }
    m_loadedResources = loaded;
  }

  public String toXML( int indent, IXMLHelper helper ) {
    // Frames are indented one space deeper than the presentation and pages two. For example,
    // indent 4 puts frames at 5 spaces and pages at 6.
    String lead = " ".repeat( indent );
    StringBuffer xml = new StringBuffer( lead + "<presentation name=\"" + ParserUtils.toXMLString( getName() ) + "\">\r\n" );
    for( Iterator it = m_frames.iterator(); it.hasNext(); ) {
      VPFrame frame = ( VPFrame )it.next();
      xml.append( lead + " <frame area=\"" + frame.m_area + "\">\r\n" );
      if( frame.m_page != null )
        xml.append( frame.m_page.toXML( indent + 2, helper ) );
      xml.append( lead + " </frame>\r\n" );
    }
    return xml.append( lead + "</presentation>\r\n" ).toString();
  }

  /** An area of the perspective and the page it shows. */
  public static class VPFrame implements Serializable {

    public static final int MAIN_AREA = 1;

    int m_area;
    BASPage m_page;

    /** May be null. */
    public BASPage getPage() {
      return m_page;
    }
  }
}
