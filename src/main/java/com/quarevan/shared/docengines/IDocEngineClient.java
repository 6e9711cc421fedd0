package com.quarevan.shared.docengines;

import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;

import java.io.Serializable;

/**
 * The client half of a document engine, keyed by template type.
 */
public interface IDocEngineClient {

  /** Printer settings, passed unchanged to the engine. */
  public static class PrintOptions implements Serializable {
  }

  String getTemplateType();

  String getTemplateFileType();

  DataPresentationTemplate createDynamicTemplate( String templateName, String fileName, byte[] data, String targetDirPath ) throws Exception;

  void initialiseTemplate( DataPresentationTemplate template, IDomainVersion domainVersion ) throws Exception;
}
