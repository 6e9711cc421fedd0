package com.quarevan.webapp.common;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.connectionserver.server.ConnectionFactory;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.xml.IResourceProvider;

import java.io.File;

/**
 * Resources of the business space version that the model does not hold, such as the strings file
 * "&lt;locale name&gt;.lcl" of a locale: files of the web application folder, where the base
 * strings file English.lcl is too.
 */
public class ApplicationResourceProvider implements IResourceProvider {

  private File m_folder;

  /** The server runs in this process, so the session and the factory are not needed to reach it. */
  public ApplicationResourceProvider( IInteractionSession session, ConnectionFactory factory, IDomainVersion dv ) {
    m_folder = ServerManager.getInstance().getBaseDir();
  }

  public BinaryResource getResource( String name ) throws Exception {
    byte[] data = m_folder == null ? null : FileUtils.readFile( new File( m_folder, name ).getPath() );
    return data == null ? null : new BinaryResource( name, data );
  }
}
