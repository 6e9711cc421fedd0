/*
 * Manages document templates and their binary resources, which are kept both in folders on disk
 * and in a resources persister. It fills templates with data through pluggable document engines
 * and merges or prints finished documents. Engines are created once from the "DocumentEngines"
 * property and are looked up by template type or by template file type. Resources sit under
 * root/domain_version/folderName/containerId/groupKey, and each folder path, made relative to the
 * root, is also the key the persister stores the same files under. fillTemplate must run before
 * the IDocEngineHelper callbacks, because it stores the execution context those callbacks use.
 */
package com.quarevan.basserver.documents;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.basserver.bsmanager.TransactionContext;
import com.quarevan.basserver.executionengine.ExecutionEngine;
import com.quarevan.basserver.executionengine.RuntimeModel;
import com.quarevan.basserver.persistence.IResultSet;
import com.quarevan.basserver.persistence.PersistenceException;
import com.quarevan.basserver.persistence.PersistenceManager;
import com.quarevan.basserver.persistence.ResourcesPersister;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.BinaryResourceMapData;
import com.quarevan.shared.data.CommonConstants;
import com.quarevan.shared.data.ReportResult;
import com.quarevan.shared.data.ServerInfo;
import com.quarevan.shared.docengines.IDocEngineClient;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IResourceContainer;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.DocTemplateDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.IDocTemplateDefinition;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.ITemplateContainer;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceUtils;
import com.quarevan.shared.domain.operation.IDocumentDataSource;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.ILocaleProvider;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 
 * Class to manage document templates
 *
 */
public class DocumentTemplateManager implements IDocEngineHelper {

    /**
     * Maps each template type reported by an engine's client to that engine. It is filled only in
     * initEngines, so a later class reporting the same type replaces the earlier one.
     */
    private Hashtable documentEngines;
    /**
     * Set by each fillTemplate call and read by runQuery, getUserDefinedTemplate and
     * getLocaleProvider. It stays null until the first fill, and until then those callbacks return
     * null.
     */
    private transient ExecutionContext executionContext;
    /**
     * Persister for domains that are not testing domains. getResourcesPersister fetches it on
     * first use and reuses it after that.
     */
    private ResourcesPersister resourcesPersister;
    /**
     * Persister for testing domains, fetched the first time a testing domain asks for one and
     * cached after that.
     */
    private ResourcesPersister testingResourcesPersister;

	/**
	 * Constructor
	 * @param properties
	 */
	public DocumentTemplateManager(Properties properties) {
        // A missing property or a failing engine class only prints to the error stream. The
        // manager can therefore exist with no engines, and every type lookup then returns null.
        initEngines(properties);
	}

	/**
	 * Closes the manager
	 */
	public void close() {
	}

	/**
	 * Loads resources
	 * @param resourceGroupKey
	 * @param domainVersion
	 * @param tx
	 * @return
	 */
    public BinaryResource[] loadResources(String resourceGroupKey,
			IDomainVersion domainVersion, TransactionContext tx)
			throws DocumentException, IOException, PersistenceException {
		// The combined resource key carries the containers folder name, the container id and the
		// resource group key. Each part is taken out and checked before any path is built.
		String containersKey = ConfigurationModelUtils.getContainersKey(resourceGroupKey);
		long containerId = ConfigurationModelUtils.getContainerId(resourceGroupKey);
		// -1 is what getContainerId yields for a key it cannot read, so the request is refused
		// instead of being mapped to a folder named -1.
		if(containerId == -1){
			throw new DocumentException("Invalid resource key " + resourceGroupKey);
		}
		ElementKey key = ConfigurationModelUtils.getResourceGroupKey(resourceGroupKey);
		if(key == null){
			throw new DocumentException("Invalid resourceGroupKey " + resourceGroupKey);
		}
		String domainName = domainVersion.getDomainName();
		String version = domainVersion.getVersionInfo().toString();
		// The group's persisted copy is used when present. The files on disk are read only when
		// the persister has nothing under the group's relative path.
		return loadResourceGroup(containersKey, containerId, key, domainName, version, tx);
	}

	/**
	 * Returns all resources for the version
	 * @param domainVersion
	 * @param tx
	 * @return
	 */
	public BinaryResourceMapData getAllResources(IDomainVersion domainVersion,
			TransactionContext tx) throws DocumentException, IOException, PersistenceException {
		String domainName = domainVersion.getDomainName();
		String version = domainVersion.getVersionInfo().toString();
		// Filled by collectResourceGroups, which maps each combined resource key to a
		// BinaryResource array. Groups that yield nothing are left out of the map.
		HashMap resourceGroups = new HashMap();

		// These five folder names match the ones updateResources and extractResources write under,
		// so reads and writes use the same folders.
		collectResourceGroups(domainVersion.getEntityDefinitions(), "Entities",
				domainName, version, resourceGroups, tx);
		collectResourceGroups(domainVersion.getEntityGroups(), "Groups",
				domainName, version, resourceGroups, tx);
		collectResourceGroups(domainVersion.getApplicationPresentations(),
				"Presentation", domainName, version, resourceGroups, tx);
		collectResourceGroups(domainVersion.getDocumentTemplates(),
				"DocTemplates", domainName, version, resourceGroups, tx);
		collectResourceGroups(domainVersion.getImages(),
				"Images", domainName, version, resourceGroups, tx);
		return new BinaryResourceMapData(resourceGroups);
	}

	/**
	 * Persists resources
	 * @param oldDomainVersion previous version, used to purge obsolete resources
	 * @param newDomainVersion
	 * @param tx
	 */
	public void updateResources(IDomainVersion oldDomainVersion,
			IDomainVersion newDomainVersion, TransactionContext tx)
			throws IOException, DocumentException, PersistenceException {
		
		// Both versions are dereferenced, so oldDomainVersion must not be null. extractResources
		// is the variant that has no previous version.
		String domainName = newDomainVersion.getDomainName();
		String version = newDomainVersion.getVersionInfo().toString();
		// Each call stores the new containers' loaded resources, then purges folders for
		// containers or groups that the old version had and the new one lacks.
		storeResources(newDomainVersion.getEntityDefinitions(), "Entities", 
				domainName, version, oldDomainVersion.getEntityDefinitions(), tx);
		storeResources(newDomainVersion.getEntityGroups(), "Groups", 
				domainName, version, oldDomainVersion.getEntityGroups(), tx);
		storeResources(newDomainVersion.getApplicationPresentations(), "Presentation", 
				domainName, version, oldDomainVersion.getApplicationPresentations(), tx);
		storeResources(newDomainVersion.getDocumentTemplates(), "DocTemplates", 
				domainName, version, oldDomainVersion.getDocumentTemplates(), tx);
		storeResources(newDomainVersion.getImages(), "Images",
				domainName, version, oldDomainVersion.getImages(), tx);		
	}

	/**
	 * Stores resources
	 * @param domainVersion
	 * @param tx
	 */
	public void extractResources(IDomainVersion domainVersion,
			TransactionContext tx) throws IOException, DocumentException, PersistenceException {
		String domainName = domainVersion.getDomainName();
		String version = domainVersion.getVersionInfo().toString();
		// The version folder is created up front, because storeResources writes only to the
		// persister and creates no folders.
		ensureVersionDir(domainName, version);
		// Passing null as the previous resources skips the cleanup step in storeResources, so only
		// storing happens.
		storeResources(domainVersion.getEntityDefinitions(), "Entities", 
				domainName, version, null, tx);
		storeResources(domainVersion.getEntityGroups(), "Groups", 
				domainName, version, null, tx);
		storeResources(domainVersion.getApplicationPresentations(), "Presentation", 
				domainName, version, null, tx);
		storeResources(domainVersion.getDocumentTemplates(), "DocTemplates", 
				domainName, version, null, tx);
		storeResources(domainVersion.getImages(), "Images", 
				domainName, version, null, tx);
	}

    /**
     * Update single template.
     * @param templateName
     * @param templateFile
     * @param domainVersion
     * @param tx
     * @throws Exception
     */
    public void updateTemplate(String templateName, BinaryResource templateFile, IDomainVersion domainVersion, TransactionContext tx) throws Exception{
    	// Get the template definition
		IDocTemplateDefinition templateDefinition = domainVersion.getDocumentTemplate(templateName);
		// Three lookups must each succeed: the definition, its template and the template's loaded
		// main file. The main file's name later fixes both the expected file type and the final
		// file name.
		if(templateDefinition == null){
			throw new Exception("Template " + templateName + " is not found");
		}
		DataPresentationTemplate template = templateDefinition.getTemplate();
		if(template == null){
			throw new Exception("Template " + templateName + " is not found");
		}
		BinaryResource templateMain = template.getLoadedTemplate();
		if(templateMain == null){
			throw new Exception("Template " + templateName + " is not found");
		}
		// Check the document engine
		IDocumentEngine engine = getDocumentEngine(template.getType());
		// The engine is chosen by the existing template's type, so the uploaded file has to be one
		// that same engine can turn into a template.
		if(engine == null){
			throw new Exception("Unable to change template " + templateName + " Document engine is not found");
		}
		// Check data
		byte[] bytes = templateFile.getData();
		if(bytes == null){
			throw new Exception("Data for the new document template " + templateName + " is not provided");
		}
		// Check file name
		String archiveName = templateFile.getName();
		// A null or empty archive name is refused, because the name is needed both by the client
		// engine and as the persister entry name.
		if(archiveName == null || archiveName.length() == 0){
			throw new Exception("File name for the new document template " + templateName + " is not provided");
		} 
		// Get the folder containing the template files
		String templatePath = getTemplatePath(template, domainVersion, tx);
		// Make a backup copy of the original files
		File baseDir = new File(templatePath + "/original");
		// The backup folder is created only when it is absent, so repeated updates keep the first
		// backup. resetTemplate restores from this folder.
		if(!baseDir.exists()){
			baseDir.mkdir();
			FileUtils.copyDirectory(baseDir.getPath(), templatePath);
		}
		// Clear old files
		clearTemplateFiles(templatePath);
		// Create dynamic template
		engine.getClientEngine().createDynamicTemplate(templateName, archiveName, bytes, templatePath);
		// Make sure the uploaded file is valid type
		String attributeName = templateMain.getName();
		// Uploaded files are matched to the main template by comparing the value
		// Utils.getAttributeName gives for each name. If several files match, the last one listed
		// wins.
		String modelAttributeName = Utils.getAttributeName(attributeName);
		File updatedTemplate = null;
		File[] files = new File(templatePath).listFiles();
		if(files != null){
			for(int i = 0; i < files.length; i++){
				if(Utils.getAttributeName(files[i].getName()).equals(modelAttributeName)){
					updatedTemplate = files[i];
				}
			}
		}
		// When no file matches, resetTemplate is called to restore the backup before the error is
		// thrown.
		if(updatedTemplate == null){
			resetTemplate(templateName, domainVersion, tx);
			throw new Exception("Provided file is of the wrong type or the archive does not have the file of expected type\n" +
					"Expected type is " + modelAttributeName);
		}
		// Rename the updated file to comply with meta model
		updatedTemplate.renameTo(new File(templatePath + "/" + attributeName));
		// Update the template data in the database
		if(!template.isUserDefined()){
			// Only templates from the domain model reach the persister; user-defined templates
			// skip this step.
			ResourcesPersister persister = getResourcesPersister(domainVersion.getDomainName());
			String key = toRelativePath(templatePath);
			// The new archive is stored under the folder's relative path only when removeResource
			// reports true for that key and archive name.
			if(persister.removeResource(tx, key, archiveName)){
				persister.storeResource(tx, key, templateFile);
			}
		}
		// Reset resource cache for this template
		templateDefinition.nullLoadedResources();
	}

	/**
	 * Restores a template to the original one.
	 * @param templateName
	 * @param domainVersion
	 * @param tx
	 * @throws Exception
	 */
	public void resetTemplate(String templateName, IDomainVersion domainVersion, TransactionContext tx) throws Exception{
    	// Get the template definition
		IDocTemplateDefinition templateDefinition = domainVersion.getDocumentTemplate(templateName);
		// Both lookups must succeed before any folder is touched.
		if(templateDefinition == null){
			throw new Exception("Template " + templateName + " is not found");
		}
		DataPresentationTemplate template = templateDefinition.getTemplate();
		if(template == null){
			throw new Exception("Template " + templateName + " is not found");
		}
		// Get path to the templates
		String templatePath = getTemplatePath(template, domainVersion, tx);
		// Location for the original copy
		String original = templatePath + "/original";
		// Without an original folder there is no backup to restore, so the call returns quietly.
		if(!(new File(original).exists())){
			// Nothing to reset
			return;
		}
		// Clear old files
		clearTemplateFiles(templatePath);
		// Copy the original
        FileUtils.copyDirectory(templatePath, original);
		// Reset resource cache for this template
		templateDefinition.nullLoadedResources();
	}

    /**
     * Combines given documents together
     * @param documents
     * @return merged document
     */
    public BinaryResource mergeDocuments(Vector documents) throws Exception{
    	// The type comes from the first document, and every later one must match it exactly, case
    	// included. For example, a.pdf and b.pdf pass, while a.pdf and b.doc fail.
    	String type = null;
    	for(int i = 0; i < documents.size(); i++){
    		BinaryResource document = (BinaryResource) documents.get(i);
    		String extension = Utils.getAttributeName(document.getName());
    		if(type == null){
    			type = extension;
    		} else {
				if(!type.equals(extension)){
					throw new Exception("Cannot merge documents of different types. Make sure that documents are of the same type");
				}
    		}
    	}
    	// An empty vector leaves type null and is refused. "rdd" is refused too, so that value is
    	// reached only by mapping from "pdf" below.
    	if(type == null || type.equalsIgnoreCase("rdd")){
    		throw new Exception("Unable to determine document type for merging documents");
    	}
    	// PDF documents are merged by the engine whose template file type is "rdd", compared
    	// ignoring case.
    	if(type.equalsIgnoreCase("pdf")){
    		type = "rdd";
    	}
    	// getEngineByFileType returns null when no engine reports this file type.
    	IDocumentEngine merger = getEngineByFileType(type);
    	if(merger == null){
    		throw new Exception("No document engine available to merge documents with extension " + type);
    	}
    	return merger.mergeDocuments(documents);
    }

    /**
     * Fills in and returns document
     * @param template
     * @param parameterValues
     * @param dataSource
     * @param execContext
     * @param domainVersion
     * @param codePage
     * @param printOptions
     * @param generateFiles
     * @param tx
     * @return
     */
    public ReportResult fillTemplate(DataPresentationTemplate template, Map parameterValues, IDocumentDataSource dataSource, ExecutionContext execContext,
    		IDomainVersion domainVersion, int codePage, IDocEngineClient.PrintOptions printOptions, boolean generateFiles, TransactionContext tx) throws DocumentException {
    	// Stored before the engine runs, because the engine gets this manager as its helper and
    	// calls back into it for queries, user-defined templates and locales.
    	executionContext = execContext;
        IDocumentEngine engine = getDocumentEngine(template.getType());
        if(engine != null){
        	// The template is resolved through the execution context for this domain version. The
        	// engine then fills the resolved template from the resolved template's folder.
        	DataPresentationTemplate resolvedTemplate = execContext.resolveTemplate(template, domainVersion);
            try{
                return engine.fillWithData(getTemplatePath(resolvedTemplate, domainVersion, tx), parameterValues, dataSource, resolvedTemplate, this, domainVersion, codePage, printOptions, generateFiles, tx);
            } catch(DocumentException de){
            	// A DocumentException marked as an engine problem is swallowed, so the
            	// alternative-template path below can try another engine. Any other
            	// DocumentException is rethrown unchanged.
            	if(!de.isEngineProblem()){
            		throw de;
            	}
            }catch(Exception e){
                // Exceptions of other kinds are wrapped in a DocumentException that keeps only
                // their message.
                throw new DocumentException(e.getMessage());
            }
        }
        // Reached when no engine serves the template type, or when that engine reported an engine
        // problem.
        EngineTemplatePair pair = findAlternativeTemplate(template, domainVersion);
        if(pair == null){
        	// The message tells an unsupported type, with no engine at all, apart from an
        	// installed engine that failed.
        	if(engine == null){
        		throw new DocumentException("Document template " + template.getName() + " is of unsupported type");
        	} else {
	            throw new DocumentException("Document engine for template " + template.getName() + " is not installed on the server or not working properly.");
        	}
        }
        try{
            // The alternative template is used as stored, without going through resolveTemplate.
            return pair.engine.fillWithData(getTemplatePath(pair.template, domainVersion, tx), parameterValues, dataSource, pair.template, this, domainVersion, codePage, printOptions, generateFiles, tx);
        }catch(Exception e){
            throw new DocumentException(e.getMessage());
        }
    }

    /**
     * Empties a template folder but keeps the "original" backup folder that updateTemplate and
     * resetTemplate depend on.
     */
    private void clearTemplateFiles(String templatePath){
		// Clear old files
		File[] files = new File(templatePath).listFiles();
		if(files != null){
			for(int i = 0; i < files.length; i++){
				if(files[i].isDirectory() && files[i].getName().equals("original")){
					continue;
				}
				// File.delete removes files and empty directories only, and its result is not
				// checked.
				files[i].delete();
			}
		}
    }
    
	/**
	 * Writes each container's loaded resource groups to the persister. When a previous version is
	 * given, it then compares that version's containers with the new ones and purges folders that
	 * no longer apply.
	 */
	private void storeResources(Map domainResources, String folderName, String domainName, String versionInfo, 
			Map previousVersionResources, TransactionContext tx) throws IOException, PersistenceException {
		// Store new resources first
		Iterator it = domainResources.values().iterator();
		while(it.hasNext()){
			IResourceContainer container = (IResourceContainer)it.next();
			
			Collection resourceGroups = container.getLoadedResources();
			// Containers with nothing loaded are skipped, so their persisted entries are not
			// touched.
			if(resourceGroups == null || resourceGroups.size() == 0){
				continue;
			}
			long containerId = container.getId();
			Iterator resourceGroupIterator = resourceGroups.iterator();
			while(resourceGroupIterator.hasNext()){
				IResourceContainer.ResourceGroup resourceGroup = (IResourceContainer.ResourceGroup)resourceGroupIterator.next();
				// The persister key is the group folder made relative to the template root. For
				// example, domain Sales, version 2, folder Images, container 42 and group key g
				// give "Sales_2/Images/42/g".
				String path = toRelativePath(getResourceGroupDir(domainName, versionInfo, folderName, containerId, resourceGroup.m_groupKey));
				ResourcesPersister persister = getResourcesPersister(domainName);
				// Entries under the group path plus "/" are deleted before the loaded array is
				// written, so earlier entries of that group are cleared first.
				persister.deleteResources(tx, path + "/");
				for(int i = 0; i < resourceGroup.m_resources.length; i++){
					persister.storeResource(tx, path, resourceGroup.m_resources[i]);
				}
			}
			// Runs after every group of this container has been stored.
			container.nullLoadedResources();
		}
		
		// Cleanup runs only when a previous version is given: updateResources passes one and
		// extractResources does not.
		if(previousVersionResources != null){
			// Clean up removed resources
			Iterator oldIt = previousVersionResources.values().iterator();
			
			while(oldIt.hasNext()){
				IResourceContainer container = (IResourceContainer)oldIt.next();
				long containerId = container.getId();
				// Containers are matched between the two versions by id.
				IResourceContainer newContainer = (IResourceContainer)ConfigurationModelUtils.findElementById(domainResources.values(), containerId);
				// A container that is missing from the new version has its whole container folder
				// removed.
				if(newContainer == null){
					// Purge the parent folder as the container is gone
					String repositoryLocation = getContainerDir(domainName, versionInfo, folderName, containerId);
					FileUtils.purgeDirectory(new File(repositoryLocation), true);
					continue;
				}
				Collection availableResources = container.getAvailableResourceGroups();
				// An old container with no available groups has nothing to compare.
				if(availableResources == null){
					continue;
				}
				Collection availableNewResources = newContainer.getAvailableResourceGroups();
				// If the new container offers no groups at all, its whole container folder is
				// removed as well.
				if(availableNewResources == null){
					// Purge the parent folder as all resources are gone			
					String repositoryLocation = getContainerDir(domainName, versionInfo, folderName, containerId);
					FileUtils.purgeDirectory(new File(repositoryLocation), true);
					continue;
					
				}
				Iterator resourceIterator = availableResources.iterator();
				while(resourceIterator.hasNext()){
					ElementKey oldKey = (ElementKey)resourceIterator.next();
					// Collection.contains decides which group folders survive, so ElementKey
					// equality matters here.
					if(!availableNewResources.contains(oldKey)){
						String repositoryLocation = getResourceGroupDir(domainName, versionInfo, folderName, containerId, oldKey);
						// Unsupported group of resources. Remove the folder
						FileUtils.purgeDirectory(new File(repositoryLocation), true);
					}
				}
			}
		}
	}
	
	/**
	 * Loads each available group of every container and records it under the combined key built
	 * from folder name, container id and group key. This is the same form loadResources takes
	 * apart.
	 */
	private void collectResourceGroups(Map roots, String folderName, 
			String domainName, String versionInfo, HashMap resourceGroups, TransactionContext tx) throws DocumentException, IOException, PersistenceException {
		Iterator it = roots.values().iterator();
		while(it.hasNext()){
			IResourceContainer container = (IResourceContainer)it.next();
			Collection availableResources = container.getAvailableResourceGroups();
			if(availableResources == null || availableResources.size() == 0){
				continue;
			}
			long containerId = container.getId();
			Iterator resourceIterator = availableResources.iterator();
			while(resourceIterator.hasNext()){
				ElementKey resourceGroupKey = (ElementKey)resourceIterator.next();
				// loadResourceGroup may fall back to disk, so a group with files on disk but no
				// persisted copy is still returned.
				BinaryResource[] resourceGroup = loadResourceGroup(folderName, containerId, resourceGroupKey, domainName, versionInfo, tx);
				if(resourceGroup != null){
					resourceGroups.put(ConfigurationModelUtils.createCombinedResourceKey(folderName, containerId, resourceGroupKey), resourceGroup);
				}
			}
		}
	}

	private BinaryResource[] loadResourceGroup(String folderName, long containerId, ElementKey resourceGroupKey, String domainName, String versionInfo, TransactionContext tx)
			throws DocumentException, IOException, PersistenceException {
		// The absolute folder is kept for the disk fallback, and its relative form is the
		// persister key.
		String repositoryLocation = getResourceGroupDir(domainName, versionInfo, folderName, containerId, resourceGroupKey);
		String relativePath = toRelativePath(repositoryLocation);
		BinaryResource[] resourceGroup = getResourcesPersister(domainName).loadResources(tx, relativePath);
		if(resourceGroup == null){
			// Nothing persisted, fall back to the files on the file system
			resourceGroup = readResourceFiles(repositoryLocation);
		}
		return resourceGroup;
	}

	private BinaryResource[] readResourceFiles(String repositoryLocation) throws DocumentException, IOException {
    	// Returns null for a missing or empty folder, so callers can skip that group.
    	File[] templateFiles = new File(repositoryLocation).listFiles();
    	if(templateFiles == null || templateFiles.length == 0){
    		// Missing template
    		return null;
    	}
    	Vector resources = new Vector();
    	for(int i = 0; i < templateFiles.length; i++){
    		// Subfolders, including any "original" backup, are not read.
    		if(templateFiles[i].isDirectory()){
    			continue;
    		}
    		String fileName = templateFiles[i].getName();
    		// Files ending in ".jasper", in any letter case, are left out.
    		if(fileName.toLowerCase().endsWith(".jasper")){
    			// Skip compiled reports
    			continue;
    		}
    		BinaryResource resource = new BinaryResource();
    		resource.setName(fileName);
			loadResourceData(resource, templateFiles[i].getPath());
			resources.add(resource);
    	}
    	// Null is also returned when the folder held only subfolders and .jasper files.
    	int n = resources.size();
    	if(n == 0){
    		return null;
    	}
    	BinaryResource[] resourceGroup = new BinaryResource[n];
    	for(int i = 0; i < n; i++){
    		resourceGroup[i] = (BinaryResource)resources.get(i);
    	}
    	return resourceGroup;
	}
	
    /**
     * Prints a document
     * @param name
     * @param data
     * @param options Printer settings
     */
    public void printDocument(String name, byte[] data, IDocEngineClient.PrintOptions options) throws DocumentException {
    	// Get document type
    	int i = name.lastIndexOf(".");
    	// The extension is the text after the last dot, so "report.final.pdf" gives "pdf". A name
    	// without any dot is rejected.
    	if(i == -1){
    		throw new DocumentException("Unsupported document type for document " + name);
    	}
    	String extension = name.substring(i + 1);
    	// The engine is found by its template file type, compared ignoring case.
    	IDocumentEngine engine = getEngineByFileType(extension);
    	if(engine == null){
    		throw new DocumentException("Unsupported document type for document " + name);
    	}
    	File tempFile = null;
    	try{
        	// Save data to file
        	tempFile = File.createTempFile("doc", "." + extension);
        	FileUtils.writeFile(data, tempFile.getPath());
        	engine.printFile(tempFile, options);
    	} catch(Exception e){
    		throw new DocumentException(e.getMessage());
    	} finally{
    		if(tempFile != null){
    			tempFile.delete();
    		}
    	}
    }

    /**
     * Executes a query and returns results
     * @param query
     * @param context
     * @param nodeHelper
     * @return
     */
	@Override
	public IResultSet runQuery(Query query, QueryContext context, INodeHelper nodeHelper) throws Exception{
    	// Delegates to the context stored by the most recent fillTemplate call.
    	return executionContext == null ? null : executionContext.runQuery(query, context, nodeHelper);
    }

	/**
	 * Returns user defined template
	 * @param entityName
	 * @return
	 */
	@Override
	public IDocTemplateDefinition getUserDefinedTemplate(String entityName)  throws Exception{
		// Delegates to the context from the last fill, or returns null before any fill.
		return executionContext == null ? null : executionContext.getUserDefinedTemplate(entityName);
	}
	
	/**
	 * Returns the most current list of locales supported by the application
	 * @return
	 */
	@Override
	public ILocaleProvider getLocaleProvider(){
		// Same delegation as runQuery, returning null when no fill has run yet.
		return executionContext == null ? null : executionContext.getLocaleProvider();
	}

	/**
	 * Returns the path to the folder containing the specified template
	 * @param template
	 * @return
	 */
	@Override
	public String getTemplatePath(DataPresentationTemplate template, IDomainVersion domainVersion, TransactionContext tx) throws Exception{
		String domainName = domainVersion.getDomainName();
		String versionInfo = domainVersion.getVersionInfo().toString();
		// A user-defined template resolves to Dynamic/<template name> under the version folder.
		// Only the version folder is ensured on this branch.
		if(template.isUserDefined()){
			try{
				// Dynamic templates
				ensureVersionDir(domainName, versionInfo);
			}catch(Exception e){
				// The stack trace is printed and the same exception is rethrown to the caller.
				e.printStackTrace();
				throw e;
			}
			return getUserDefinedDir(template.getName(), domainName, versionInfo);
		}
		// Model templates are located through their nearest ITemplateContainer parent, whose
		// combined resource key names the folder. If any piece is missing, the method returns null
		// instead of throwing.
		ITemplateContainer container = (ITemplateContainer)ConfigurationModelUtils.getParentByClass(template, ITemplateContainer.class);
		if(container == null){
			return null;
		}
		String resourceGroupKey = container.getCombinedResourceKey(template);
		if(resourceGroupKey == null){
			return null;
		}
		String containersKey = ConfigurationModelUtils.getContainersKey(resourceGroupKey);
		long containerId = ConfigurationModelUtils.getContainerId(resourceGroupKey);
		ElementKey key = ConfigurationModelUtils.getResourceGroupKey(resourceGroupKey);
		if(containersKey == null || containerId == -1 || key == null){
			return null;
		}
		try{
			// Folders are created top-down because each ensure method makes a single folder with
			// mkdir and needs its parent to exist. purgeExisting is false, so existing files are
			// kept.
			ensureVersionDir(domainName, versionInfo);
			ensureResourceDir(domainName, versionInfo, containersKey);
			ensureContainerDir(domainName, versionInfo, containersKey, containerId);
			ensureResourceGroupDir(domainName, versionInfo, containersKey, containerId, key, false);
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		String repositoryLocation = getResourceGroupDir(domainName, versionInfo, containersKey, containerId, key);
		// An absent or empty folder is refilled from the persister, for example after
		// clearTemplateDirectory has removed the whole root.
		File[] templateFiles = new File(repositoryLocation).listFiles();
		if(templateFiles == null || templateFiles.length == 0){
			// Restore the files from the persisted resources
			BinaryResource[] resourceGroup = getResourcesPersister(domainName).loadResources(tx, toRelativePath(repositoryLocation));
			if(resourceGroup != null){
				for(int i = 0; i < resourceGroup.length; i++){
					// Each resource is written under its own name directly in the group folder.
					FileUtils.writeFile(resourceGroup[i].getData(), repositoryLocation + "/" + resourceGroup[i].getName());
				}
			}
		}
		// The path is returned even when nothing could be restored, so the engine may get an empty
		// folder.
		return repositoryLocation;
	}

	/**
	 * Copies the resources of another domain version into the specified domain version.
	 * For a testing domain all existing resources of the domain are removed first.
	 * @param domainVersion version to copy resources into
	 * @param alternativeDomainVersion version to copy resources from
	 * @param tx transaction context used to write the copied resources
	 * @param sourceTx transaction context used to read the source resources
	 * @throws PersistenceException
	 * @throws IOException
	 */
	public void copyVersionResources(IDomainVersion domainVersion, IDomainVersion alternativeDomainVersion, TransactionContext tx, TransactionContext sourceTx) throws PersistenceException, IOException {
		String domainName = domainVersion.getDomainName();
		String version = domainVersion.getVersionInfo().toString();
		ResourcesPersister persister = getResourcesPersister(domainName);
		PersistenceManager persistenceManager = ServerManager.getInstance().getPersistenceManager();
		// For a testing domain, every version of the domain is wiped, on disk and in the
		// persister, before the copy starts.
		if(PersistenceUtils.isTestingDomain(domainName, persistenceManager.getDatabaseInterface().getClientInterface())){
			// Clean up local resources for the testing domain
			File[] files = new File(getTemplateRoot()).listFiles();
			if(files != null){
				// Only folders named "domain_" followed by a digit match. For "Sales", the folder
				// "Sales_2" is purged but "Sales_Archive" is not.
				String baseName = domainName + "_";
				for(int i = 0; i < files.length; i++){
					// Only version folders of this domain: the character after "domain_" is a digit.
					if(files[i].isDirectory() && files[i].getName().startsWith(baseName)
							&& files[i].getName().length() > baseName.length() && Character.isDigit(files[i].getName().charAt(baseName.length()))){
						FileUtils.purgeDirectory(files[i], true);
					}
				}
			}
			// The same version prefixes are removed from the persister, so a testing domain starts
			// from an empty set.
			for(char digit = '0'; digit <= '9'; digit++){
				// Ten prefix deletions, "Sales_0" through "Sales_9", cover the same version names
				// as the folder filter above.
				persister.deleteResources(tx, domainName + "_" + digit);
			}
		}
		// Purge destination path if it is there
		String destinationPath = getDomainVersionDir(domainName, version);
		// The destination version folder is purged so that files from an earlier copy do not mix
		// with the new ones.
		FileUtils.purgeDirectory(new File(destinationPath), true);
		
		// Copy the persisted resources of the source version
		String sourcePath = getDomainVersionDir(alternativeDomainVersion.getDomainName(), alternativeDomainVersion.getVersionInfo().toString());
		File source = new File(sourcePath);
		ResourcesPersister sourcePersister = getResourcesPersister(alternativeDomainVersion.getDomainName());
		String sourcePrefix = toRelativePath(sourcePath);
		String destinationPrefix = toRelativePath(destinationPath);
		// Source entries are listed and read with sourceTx, while writes go through tx and the
		// destination domain's persister.
		Vector existingResources = sourcePersister.listResources(sourceTx, sourcePrefix + "/");
		Iterator it = existingResources.iterator();
		while(it.hasNext()){
			String resourcePath = (String)it.next();
			byte[] data = sourcePersister.readResource(sourceTx, resourcePath);
			if(data == null){
				continue;
			}
			// Each key is moved by swapping its leading source prefix. With prefixes "Sales_2" and
			// "Sales_3", the key "Sales_2/Images/42/g/logo.png" becomes
			// "Sales_3/Images/42/g/logo.png".
			if(resourcePath.indexOf(sourcePrefix) >= 0){
				persister.storeData(tx, destinationPrefix + resourcePath.substring(sourcePrefix.length()), data);
			}
		}
		// Copy files that are not persisted yet
		copyTemplateFiles(source, sourcePrefix, destinationPrefix, existingResources, persister, tx);
	}
	
	/**
	 * Walks the source version folder recursively. Each file that has no persisted entry yet is
	 * stored in the destination persister.
	 */
	private void copyTemplateFiles(File location, String sourcePrefix, String destinationPrefix, Vector existingResources, ResourcesPersister persister, TransactionContext tx) throws PersistenceException, IOException {

		// The first "/DocTemplates/" in a path marks where the key begins, so
		// "../DocTemplates/Sales_2/Images/42/g/logo.png" gives "Sales_2/Images/42/g/logo.png".
		String pattern = "/DocTemplates/";
		
		File[] files = location.listFiles();
		if(files == null){
			
			return;
		}
		for(int i = 0; i < files.length; i++){
			if(files[i].isDirectory()){
				// Folders whose names start with "HTML_GENERATION" are not descended into.
				if(files[i].getName().startsWith("HTML_GENERATION")){
					continue;
				}
				copyTemplateFiles(files[i], sourcePrefix, destinationPrefix, existingResources, persister, tx);
			} else {
				// Compiled .jasper files are skipped here, just as readResourceFiles skips them.
				if(files[i].getName().toLowerCase().endsWith(".jasper")){
					// Do not store compiled reports
					continue;
				}
				// Backslashes become forward slashes first, so paths built with either separator
				// match the pattern and the persisted keys.
				String originalPath = Utils.replaceString(files[i].getPath(), "\\", "/");
				int patternIndex = originalPath.indexOf(pattern);
				if(patternIndex < 0){
					continue;
				}
				String relativePath = originalPath.substring(patternIndex + pattern.length());
				// Files already listed in the persister were copied by the caller's first loop, so
				// they are skipped here.
				if(!existingResources.contains(relativePath)){
					// The source prefix in the key is replaced with the destination prefix, as in
					// the caller's persisted-copy loop.
					String destinationPath = Utils.replaceString(relativePath, sourcePrefix, destinationPrefix);
					byte[] data = FileUtils.readFile(originalPath);
					if(data != null){
						persister.storeData(tx, destinationPath, data);							
					}
				}
			}
		
		}
	}
	
	/**
	 * Deletes a domain version resources
	 * @param domainVersion
	 * @param tx
	 * @throws PersistenceException
	 */
	public void deleteVersionResources(IDomainVersion domainVersion, TransactionContext tx) throws PersistenceException {
		String domainName = domainVersion.getDomainName();
		String versionDirPath = getDomainVersionDir(domainName, domainVersion.getVersionInfo().toString());
		File versionDir = new File(versionDirPath);
		// The folder is purged only when it exists. The persister entries under the version path
		// plus "/" are deleted in every case.
		if(versionDir.exists()){
			// Clear old files
			FileUtils.purgeDirectory(versionDir, true);
		}
		String versionJDBCDirPath = toRelativePath(versionDirPath);
		getResourcesPersister(domainName).deleteResources(tx, versionJDBCDirPath + "/");
	}
	
	/**
	 * deletes resources for all versions of a specified domain:
	 * @param domainName
	 * @param tx
	 * @throws PersistenceException
	 */
	public void deleteDomainResources(String domainName, TransactionContext tx) throws PersistenceException {
		// Uses the same "domain_" plus digit filter as the testing cleanup in
		// copyVersionResources, then removes the ten matching persister prefixes.
		File[] files = new File(getTemplateRoot()).listFiles();
		if(files != null){
			// Delete folders in the file system
			for(int i = 0; i < files.length; i++){
				String fileName = files[i].getName();
				if(files[i].isDirectory() 
						&& fileName.startsWith(domainName + "_") 
						&& fileName.length() > domainName.length() + 1
						&& Character.isDigit(fileName.charAt(domainName.length() + 1))){
					FileUtils.purgeDirectory(files[i], true);
				}
			}
		}
		// now do the same for the database resources
		for(char digit = '0'; digit <= '9'; digit++){ getResourcesPersister(domainName).deleteResources(tx, domainName + "_" + digit); }
	}
	
	/**
	 * Reports the class names of the server's client engines in ServerInfo. Nothing is set when
	 * the PDT table is null or when no engine qualifies.
	 */
	public void fillDocEngineInfo(ServerInfo serverInfo){
		Hashtable pdt = serverInfo.getPDT();
		if(pdt == null){
			return;
		}
		// All engines are reported when preference 110 is set,
		// otherwise only the standard document engines.
		Vector clientClassNames = new Vector();
		// Any value stored under key 110 of the PDT table switches to reporting every engine; the
		// value itself is not inspected.
		boolean reportAllEngines = pdt.get(new Integer(110)) != null;
		Iterator it = documentEngines.values().iterator();
		while(it.hasNext()){
			IDocumentEngine engine = (IDocumentEngine)it.next();
			IDocEngineClient client = engine.getClientEngine();
			// Engines without a client engine are left out of the report.
			if(client != null){
				if(reportAllEngines || CommonConstants.isStandardDocEngine(client.getTemplateType())){
					clientClassNames.add(client.getClass().getName());
				}
			}
		}
		int n = clientClassNames.size();
		if(n > 0){
			String[] serverEngines = new String[n];
			for(int i = 0; i < n; i++){
				serverEngines[i] = (String)clientClassNames.get(i);
			}
			serverInfo.setDocEngineInfo(serverEngines);
		}
	}

	/**
	 * Removes the whole template root, with all domains and versions. A later getTemplatePath
	 * rebuilds model template folders from the persister when they are needed.
	 */
	public void clearTemplateDirectory(){
		File dir = new File(getTemplateRoot());
		if(!dir.exists()){
			return;
		}
		FileUtils.purgeDirectory(dir, true);
	}
	
	/**
	 * Creates a dynamic user defined document
	 * @param entity
	 * @param executionEngine
	 * @param docRuntimeModel
	 */
	public IDocTemplateDefinition createUserDefinedTemplate(IEntity entity, ExecutionEngine executionEngine, RuntimeModel docRuntimeModel) throws Exception{
		// The entity supplies the type, name, file name and template bytes through its UDD_
		// attributes. Type and name are required before anything is created.
		String type = (String)entity.getAttributeValue("UDD_Type");
		String name = (String)entity.getAttributeValue("UDD_Name");
		if(type == null || name == null){
			throw new Exception("Type or name are missing in user defined document");
		}
		IDocumentEngine engine = getDocumentEngine(type);
		if(engine == null){
			throw new Exception("User defined document " + name + " is of unknown type " + type);
		}
		IDocEngineClient client = engine.getClientEngine();
		String domainName = docRuntimeModel.domainVersion.getDomainName();
		String version = docRuntimeModel.domainVersion.getVersionInfo().toString();
		// The version folder must exist first, because the Dynamic folder and the template folder
		// are each made with a single mkdir.
		ensureVersionDir(domainName, version);
		// Check top level user defined document directory
		String baseDirPath = getDynamicDir(domainName, version);
		File baseDir = new File(baseDirPath);
		if(!baseDir.exists()){
			if(!baseDir.mkdir()){
				throw new Exception("Unable to create directory " + baseDirPath);
			}
		}
		BinaryResource binaryData = null;
		// Check templates directory
		String templateDirPath = getUserDefinedDir(name, domainName, version);
		File templateDir = new File(templateDirPath);
		if(!templateDir.exists()){
			if(!templateDir.mkdir()){
				throw new Exception("Unable to create directory " + templateDirPath);
			}
		}
		String fileName = (String)entity.getAttributeValue("UDD_Template.DOCTYPE");
		if(fileName == null || fileName.length() == 0){
			throw new Exception("File name is not defined in the user defined document " + name);
		}
		// The template bytes are read through the execution engine, using the entity's name and
		// id.
		byte[] bytes = executionEngine.getBinaryData(docRuntimeModel, entity.getName(), new Long(entity.getId()), "UDD_Template.DOCDATA");
		if(bytes == null){
			throw new Exception("User Defined Document " + name + " has no data");
		}
		// The client engine places the template in its folder and builds the template object. A
		// null result makes this method return null without throwing.
		DataPresentationTemplate template = client.createDynamicTemplate(name, fileName, bytes, templateDirPath);
		if(template == null){
			return null;
		}
		client.initialiseTemplate(template, docRuntimeModel.domainVersion);
		// The user-defined flag makes getTemplatePath return the template's Dynamic folder and
		// keeps updateTemplate from persisting it.
		template.setUserDefined(true);
		DocTemplateDefinitionImpl definition = new DocTemplateDefinitionImpl(template);
		// The query is set only when UDD_ObjName is null. A query string that fails to parse is
		// reported as an error.
		try{
			// A query is set only when the entity names no object and has a query string. A parse
			// failure is rethrown with the document name added.
			String objectName = (String)entity.getAttributeValue("UDD_ObjName");
			if(objectName == null){
				String queryString = (String)entity.getAttributeValue("UDD_QueryString");
				if(queryString != null){
					definition.setQuery(Query.createFromRuleLanguageString(queryString));
				}
			}
		}catch(Exception e){
			throw new Exception("Invalid query in user defined document " + name + ": " + e.getMessage());
		}
		template.setParent(definition);
		return definition;
	}

	/**
	 * Deletes a user defined document template directory
	 * @param entity
	 * @param domainVersion
	 */
	public void deleteUserDefinedTemplate(IEntity entity, IDomainVersion domainVersion){
		// Any failure, including an invalid name, is printed to the error stream, and this method
		// does not pass exceptions on.
		try {
			String name = (String)entity.getAttributeValue("UDD_Name");
			if(name != null){
				String dynDirPath = getUserDefinedDir(name, domainVersion.getDomainName(), domainVersion.getVersionInfo().toString());
				File dynDir = new File(dynDirPath);
				if(dynDir.exists()){
					// Clear old files
					FileUtils.purgeDirectory(dynDir, true);
				}
			}
		} catch (Exception e) {
			System.err.println("Exception thrown deleting UDD directory " + e.getClass().getName() + " " + e.getMessage());
		}
	}

	/**
	 * The property is a comma-separated list of class names, each used exactly as written, with no
	 * trimming. Each class must implement IDocumentEngine and have a public no-argument
	 * constructor.
	 */
	private void initEngines(Properties properties){
		documentEngines = new Hashtable();
		String engineClasses = properties.getProperty("DocumentEngines");
		if(engineClasses == null){
			System.err.println("'" + "DocumentEngines" + "'"  + " property not set. No document template support will be available");
			return;
		}
		StringTokenizer st = new StringTokenizer(engineClasses, ",");
		while(st.hasMoreTokens()){
			String className = st.nextToken();
			Object engineObj = null;
			try{
				Class cl = Class.forName(className);
				// Classes that do not implement the interface are reported and skipped. Load or
				// construction errors are reported with their message, so one bad entry does not
				// stop the remaining ones.
				if(IDocumentEngine.class.isAssignableFrom(cl)){
					engineObj = cl.newInstance();
					IDocEngineClient clientEngine = ((IDocumentEngine)engineObj).getClientEngine();
					// Keyed by the client's template type, which getDocumentEngine later matches
					// against DataPresentationTemplate.getType.
					documentEngines.put(clientEngine.getTemplateType(), engineObj);
				} else {
					System.err.println("Invalid document engine class: " + className);
				}
			}catch(Exception e){
				System.err.println("Error creating document engine: " + e.getMessage());
			}
		}
	}

	/**
	 * Returns null for an unknown type, and for every type when no engines were loaded.
	 */
	private IDocumentEngine getDocumentEngine(String documentType){
		return (IDocumentEngine)documentEngines.get(documentType);
	}
	
	/**
	 * Locates alternative templates that can be used if the current template failed to fill in
	 * @param originalTemplate
	 * @param domainVersion
	 * @return
	 */
	private EngineTemplatePair findAlternativeTemplate(DataPresentationTemplate originalTemplate, IDomainVersion domainVersion){
		// Alternatives are templates whose names start with "<name>_Alternative", so for "Invoice"
		// the template "Invoice_Alternative1" qualifies. The first match, in the map's iteration
		// order, whose type has an engine is chosen.
		String templatePrefix = originalTemplate.getName() + "_Alternative";
		Iterator it = domainVersion.getDocumentTemplates().entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry)it.next();
			if(((String)entry.getKey()).startsWith(templatePrefix)){
				IDocTemplateDefinition definition = (IDocTemplateDefinition)entry.getValue();
				DataPresentationTemplate template = definition.getTemplate();
				IDocumentEngine engine = getDocumentEngine(template.getType());
				if(engine != null){
					return new EngineTemplatePair(template, engine);
				}
			}
		}
		return null;
	}
	
	/**
	 * A linear search that returns the first engine whose client template file type equals the
	 * given type, ignoring case.
	 */
	private IDocumentEngine getEngineByFileType(String fileType){
    	Iterator it = documentEngines.values().iterator();
    	while(it.hasNext()){
    		IDocumentEngine engine = (IDocumentEngine)it.next();
    		if(fileType.equalsIgnoreCase(engine.getClientEngine().getTemplateFileType())){
    			return engine;
    		}
    	}
    	return null;
	}
	
	
	/**
	 * The testing check runs on every call, so one manager serves both kinds of domain. Each
	 * persister is requested once and then cached.
	 */
	private ResourcesPersister getResourcesPersister(String domainName){
		PersistenceManager persistenceManager = ServerManager.getInstance().getPersistenceManager();
		boolean testingDomain = PersistenceUtils.isTestingDomain(domainName, persistenceManager.getDatabaseInterface().getClientInterface());
		if(testingDomain && testingResourcesPersister == null){
			testingResourcesPersister = persistenceManager.getResourcesPersister(true);
		} else if(!testingDomain && resourcesPersister == null){
			resourcesPersister = persistenceManager.getResourcesPersister(false);
		}
		return testingDomain ? testingResourcesPersister : resourcesPersister;
	}
	
    /**
     * Strips everything up to and including the template root and the slash after it, so
     * "../DocTemplates/Sales_2/Images" gives "Sales_2/Images". Paths that do not contain the root
     * are returned unchanged.
     */
    private String toRelativePath(String path){
    	String start = getTemplateRoot();
		int i = path.indexOf(start);
		if(i < 0){
			return path;
		}
		return path.substring(i + start.length() + 1);
	}

	/**
	 * For domain "Sales" and version "2" this gives "../DocTemplates/Sales_2".
	 */
	private String getDomainVersionDir(String domainName, String version){
		return getTemplateRoot() + "/" + domainName + "_" + version;
	}

	private String getDynamicDir(String domainName, String version){
		return getDomainVersionDir(domainName, version) + "/Dynamic";
	}

	/**
	 * The path is checked in canonical form before it is returned, so a name must resolve to a
	 * folder strictly inside the Dynamic folder.
	 */
	private String getUserDefinedDir(String entityName, String domainName, String version){
		String dynamicDir = getDynamicDir(domainName, version);
		String path = dynamicDir + "/" + entityName;
		try{
			File base = new File(dynamicDir).getCanonicalFile();
			File dir = new File(path).getCanonicalFile();
			// "Invoice" passes. ".." resolves to the version folder and "." resolves to the
			// Dynamic folder itself, so both are rejected.
			if(dir.equals(base) || !dir.toPath().startsWith(base.toPath())){
				throw new IllegalArgumentException("Invalid user defined document name " + entityName);
			}
		}catch(IOException e){
			throw new IllegalArgumentException("Invalid user defined document name " + entityName);
		}
		return path;
	}

	/**
	 * A relative path, resolved against the process's working directory.
	 */
	private String getTemplateRoot(){
		return "../DocTemplates";
	}

	/**
	 * Creates the root, then the version folder, with one mkdir each, so the root's own parent
	 * must already exist.
	 */
	private void ensureVersionDir(String domainName, String version) throws IOException{
		// Check top level user defined document directory
		File topFolder = new File(getTemplateRoot());
		if(!topFolder.exists()){
			if(!topFolder.mkdir()){
				throw new IOException("Could not create a folder to store document templates");
			}
		}
		File versionFolder = new File(getDomainVersionDir(domainName, version));
		if(!versionFolder.exists()){
			if(!versionFolder.mkdir()){
				throw new IOException("Could not create a folder to store document templates");
			}
		}
	}

	private void ensureResourceDir(String domainName, String version, String groupsKey) throws IOException{
		File groupsFolder = new File(getResourceDir(domainName, version, groupsKey));
		if(!groupsFolder.exists()){
			if(!groupsFolder.mkdir()){
				throw new IOException("Could not create a folder to store resources for " + groupsKey);
			}
		}
	}

	private void ensureContainerDir(String domainName, String version, String groupsKey, long containerId) throws IOException{
		File containerFolder = new File(getContainerDir(domainName, version, groupsKey, containerId));
		if(!containerFolder.exists()){
			if(!containerFolder.mkdir()){
				throw new IOException("Could not create a folder to store resources for " + groupsKey);
			}
		}
	}
	/**
	 * getTemplatePath passes false, so existing group files are kept. With true, the folder's
	 * contents are purged while the folder itself stays.
	 */
	private void ensureResourceGroupDir(String domainName, String version, String groupsKey, long containerId, ElementKey resourceGroupKey, boolean purgeExisting) throws IOException{
		File folder = new File(getResourceGroupDir(domainName, version, groupsKey, containerId, resourceGroupKey));
		if(!folder.exists()){
			if(!folder.mkdir()){
				throw new IOException("Could not create a folder to store resources for " + groupsKey);
			}
		} else if(purgeExisting){
			FileUtils.purgeDirectory(folder, false);
		}
	}

	/**
	 * Appends "/" + groupsKey to the version string, giving root/domain_version/groupsKey, for
	 * example "../DocTemplates/Sales_2/Images".
	 */
	private String getResourceDir(String domainName, String version, String groupsKey){
		return getDomainVersionDir(domainName, version + "/" + groupsKey);
	}

	/**
	 * Adds the container id as a folder, for example "../DocTemplates/Sales_2/Images/42".
	 */
	private String getContainerDir(String domainName, String version, String groupsKey, long containerId){
		return getResourceDir(domainName, version, groupsKey) + "/" + containerId;
	}

	/**
	 * The group key's delimited string becomes the last folder name in the path.
	 */
	private String getResourceGroupDir(String domainName, String version, String resourceRoot, long containerId, ElementKey resourceGroupKey) {
		return getContainerDir(domainName, version, resourceRoot, containerId) + "/" + resourceGroupKey.toDelimitedString();
	}

    private void loadResourceData(BinaryResource templateFile, String templatePath) throws IOException{
    	templateFile.setData(FileUtils.readFile(templatePath));
    }
    
    /**
     * Pairs the alternative template chosen by findAlternativeTemplate with the engine that will
     * fill it.
     */
    private static class EngineTemplatePair {
    	public IDocumentEngine engine;
    	public DataPresentationTemplate template;
    	public EngineTemplatePair(DataPresentationTemplate template, IDocumentEngine engine){
    		this.engine = engine;
    		this.template = template;
    	}
    }
}
