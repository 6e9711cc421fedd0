package com.quarevan.basserver.documents;

import com.quarevan.basserver.bsmanager.TransactionContext;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.ReportResult;
import com.quarevan.shared.docengines.IDocEngineClient;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.operation.IDocumentDataSource;

import java.io.File;
import java.util.Map;
import java.util.Vector;

/**
 * A document engine (renderer), named in the DocumentEngines setting and created with its public
 * no-argument constructor. Its client's template type is its key.
 */
public interface IDocumentEngine {

  /** Never null. */
  IDocEngineClient getClientEngine();

  /**
   * Fills the template found in the folder templatePath with the data of the data source.
   * @throws DocumentException with the engine-problem flag when the engine itself fails
   */
  ReportResult fillWithData( String templatePath, Map parameterValues, IDocumentDataSource dataSource, DataPresentationTemplate template,
      IDocEngineHelper helper, IDomainVersion domainVersion, int codePage, IDocEngineClient.PrintOptions printOptions, boolean generateFiles,
      TransactionContext tx ) throws Exception;

  /** Joins documents (BinaryResource) of one extension into one. */
  BinaryResource mergeDocuments( Vector documents ) throws Exception;

  /** Prints a file that is on disk; the caller deletes it afterwards. */
  void printFile( File file, IDocEngineClient.PrintOptions options ) throws Exception;
}
