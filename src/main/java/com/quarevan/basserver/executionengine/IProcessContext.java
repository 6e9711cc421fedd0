package com.quarevan.basserver.executionengine;

/**
 * The state of the business-space process a request runs in.
 */
public interface IProcessContext {

  long getProcessId();
}
