package com.quarevan.basserver.executionengine;

import com.quarevan.shared.domain.operation.EntityIdentifier;

/**
 * A request the engine serves on behalf of a requestor.
 */
public interface IRequest {

  /** The object the request is made for; an id of -1 means none. */
  EntityIdentifier getRequestor();
}
