package com.quarevan.webapp.thin.servlets;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.xml.ParserUtils;
import com.quarevan.webapp.common.WebAppUtils;
import com.quarevan.webapp.thin.handlers.ThinSessionHelper;

import java.net.URLEncoder;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Pages showing a stored document in the online office viewer, at
 * "&lt;OutsideServicesURL&gt;/op/view.aspx?src=&lt;document URL&gt;" (the setting of
 * WEB-INF/bas.properties).
 */
public class OfficeOnlineServlet {

  /** Formats the viewer converts before it shows them. */
  private static final String CONVERTED_FORMATS = " doc xls ppt ";

  /** An HTML page and whether the viewer converts its document. */
  public static class GeneratedPage {

    public String html;
    public boolean docConversion;
  }

  /**
   * The page hosting the viewer for the document of the attribute of the stored object: the
   * document is published for the viewer to fetch.
   * @param ext the document's extension, such as "docx"
   * @param option false at the one caller, and not used
   */
  public static GeneratedPage generateHtml( String ext, String ownerName, String ownerId, String attrName, boolean option,
      IDomainVersion dv, HttpServletRequest request, HttpSession session, ServletContext context ) throws Exception {
    byte[] data = ( byte[] )WebAppUtils.sendMessageToExecutionEngine( context, session, "getBinaryData",
        new Object[]{ ownerName, Long.valueOf( ownerId ), attrName + ".DOCDATA" }, 3600000 );
    if( data == null )
      throw new Exception( "The document " + attrName + " of " + ownerName + " " + ownerId + " is empty" );
    String docUrl = WebAppUtils.getServerURL( request, context ) + "/"
        + ThinSessionHelper.publishResource( new BinaryResource( attrName + "." + ext, data ), null, null, true, false, session, context );
    String viewerUrl = ServerManager.getInstance().getSettings().getProperty( "OutsideServicesURL" ) + "/op/view.aspx?src="
        + URLEncoder.encode( docUrl, "UTF-8" );
    GeneratedPage page = new GeneratedPage();
    page.html = "<html><body style=\"margin:0\"><iframe src=\"" + ParserUtils.toXMLString( viewerUrl )
        + "\" style=\"border:0;width:100%;height:100%\"></iframe></body></html>";
    page.docConversion = CONVERTED_FORMATS.contains( " " + ext.toLowerCase() + " " );
    return page;
  }
}
