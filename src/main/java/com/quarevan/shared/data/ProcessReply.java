package com.quarevan.shared.data;

import java.io.Serializable;

/**
 * The engine's answer to a process run: the process and the UI action it stopped at (null when
 * the run ended without one).
 */
public class ProcessReply implements Serializable {

  public long processId;
  public long processGroupId;
  public boolean isLongProcess;
  public boolean disallowCancel;
  public boolean startsSpa;
  public String userName;
  public UIAction uiAction;
}
