package com.quarevan.shared.data;

import java.io.Serializable;

/**
 * The state of a process the server runs for a session.
 */
public class ProcessStatus implements Serializable {

  public long m_processId;
  public String m_processName;
  public boolean m_running;

  public ProcessStatus( long processId, String processName, boolean running ) {
    m_processId = processId;
    m_processName = processName;
    m_running = running;
  }
}
