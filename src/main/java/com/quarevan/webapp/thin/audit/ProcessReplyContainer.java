package com.quarevan.webapp.thin.audit;

import com.quarevan.shared.data.ProcessReply;
import com.quarevan.shared.data.UIAction;

/**
 * The replies of processes as the web side writes them (ProcessReplyWriter).
 */
public class ProcessReplyContainer {

  /** One reply of the engine to a client request; a null uiAction means the reply carries none. */
  public static class ProcessReplyInfo {

    public String userName;
    public boolean isLongProcess;
    public long processId;
    public long processGroupId;
    public boolean disallowCancel;
    public boolean startsSpa;
    public UIAction uiAction;

    /** The reply of the engine's runProcess message. */
    public static ProcessReplyInfo from( ProcessReply reply ) {
      ProcessReplyInfo info = new ProcessReplyInfo();
      info.userName = reply.userName;
      info.isLongProcess = reply.isLongProcess;
      info.processId = reply.processId;
      info.processGroupId = reply.processGroupId;
      info.disallowCancel = reply.disallowCancel;
      info.startsSpa = reply.startsSpa;
      info.uiAction = reply.uiAction;
      return info;
    }
  }
}
