/*
 * Resolves rule fact patterns into concrete facts. It looks objects up in an ObjectNodeSet and,
 * when they are missing, fetches them through the ExecutionEngine. resolveFacts is the entry
 * point: it sends each pattern either to attribute resolution (a simple object name, or a
 * composite path walked recursively through references) or to aggregate resolution. Every Fact
 * produced is collected into one ResolvedFacts, together with the entities loaded while following
 * references. Objects fetched on demand are added back into the node set, so later lookups against
 * the same store find them. The ExecutionContext supplies domain version, session, access level
 * and process, and a failure on one pattern is logged while the other patterns still resolve.
 */
package com.quarevan.basserver.executionengine.rliproc;

import com.quarevan.basserver.bsmanager.SessionManager;
import com.quarevan.basserver.documents.EntityDataSet;
import com.quarevan.basserver.executionengine.ExecutionContext;
import com.quarevan.basserver.executionengine.ExecutionEngine;
import com.quarevan.basserver.executionengine.ExecutionException;
import com.quarevan.basserver.executionengine.IProcess;
import com.quarevan.basserver.executionengine.RuleQueryEvaluator;
import com.quarevan.basserver.persistence.log.BASLogLevel;
import com.quarevan.basserver.persistence.log.LogMessage;
import com.quarevan.connectionserver.server.AccessDeniedException;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.operation.EntityIdentifier;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IObject;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.domain.operation.UnresolvedQueryException;
import com.quarevan.shared.rete.AbstractAggregateFactPattern;
import com.quarevan.shared.rete.AbstractAttributeFactPattern;
import com.quarevan.shared.rete.AggregateFact;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.FunctionAggregateFactPattern;
import com.quarevan.shared.rete.IFactPattern;
import com.quarevan.shared.rete.InAggregateFactPattern;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.ObjectFactParamValue;
import com.quarevan.shared.rete.RefListFactPattern;
import com.quarevan.shared.rete.ReferenceListChangePattern;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleengine.IAggregateValueProvider;
import com.quarevan.shared.ruleengine.ObjectTreeNode;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.utils.UndefinedValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.openadaptor.dataobjects.DOAttribute;
import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;

/**
 * Searches one node set at a time, which can be swapped with setFactStore; engine and context are
 * fixed for the lifetime of an instance.
 */
public class FactResolver implements IAggregateValueProvider {
    /**
     * Node set searched by object name and context info; objects resolved by name are also
     * registered into it.
     */
    private ObjectNodeSet factStore;
    private ExecutionEngine engine;
    private ExecutionContext context;
    /**
     * When true, addObjectAttributeFact turns values of entities restricted by the context's
     * access level into UndefinedValue; false unless setRestrictAccess is called.
     */
    private boolean restrictAccess;
    /**
     * Optional helper: runAggregateQuery falls back to a SystemFunctionResolver when it is null,
     * and it is handed to the EXISTS patterns built in buildInAggregateBindings.
     */
    private INodeHelper nodeHelper;

    public FactResolver(ObjectNodeSet factStore, ExecutionEngine engine, ExecutionContext ctx) {
        this.factStore = factStore;
        this.engine = engine;
        context = ctx;
    }

    /**
     * Shares the engine and context of another resolver but searches a different node set;
     * restrictAccess and nodeHelper are not copied and start at false and null.
     */
    public FactResolver(ObjectNodeSet objectNodeSet, FactResolver resolver) {
        factStore = objectNodeSet;
        engine = resolver.engine;
        context = resolver.context;
    }

    public IDomainVersion getDomainVersion() {
        return context.domainVersion;
    }

    public ObjectNodeSet getFactStore() {
        return factStore;
    }

    public void setFactStore(ObjectNodeSet store) {
        factStore = store;
    }

    public IProcess getProcess() {
        return context.process;
    }

    public AccessLevel getAccessLevel() {
        return context.accessLevel;
    }

    public void setRestrictAccess(boolean restrict) {
        restrictAccess = restrict;
    }

    public INodeHelper getNodeHelper() {
        return nodeHelper;
    }

    public void setNodeHelper(INodeHelper helper) {
        nodeHelper = helper;
    }

    public ExecutionContext getContext() {
        return context;
    }

    /**
     * Takes a set of IFactPattern objects, and null or empty input yields an empty ResolvedFacts.
     * Each pattern is resolved on its own into the same result object, so the HashSet iteration
     * order decides the order in which facts are added.
     */
    public ResolvedFacts resolveFacts(HashSet objectsToResolve) {
        ResolvedFacts resolved = new ResolvedFacts();

        if (objectsToResolve == null || objectsToResolve.size() <= 0)
            return resolved;

        for (Object objectToResolve : objectsToResolve) {
            IFactPattern pattern = (IFactPattern) objectToResolve;

            // Errors are logged per pattern and never stop the loop; facts a pattern added before
            // it failed remain in the result.
            try {
                resolvePattern(pattern, resolved);
            } catch (UnresolvedQueryException e) {
                logError(e.getMessage());
            } catch (Exception e) {
                logError("Unable to determine data values for " + pattern.toDebugString() + " due to the following exception " + e.getClass().getName() + " " + e.getMessage());
            }
        }

        return resolved;
    }

    /**
     * Aggregate side of IAggregateValueProvider: wraps this resolver in an EntityDataSet and lets
     * a RuleQueryEvaluator compute the function aggregate over it.
     */
    public Object runAggregateQuery(FunctionAggregateFactPattern pattern) throws Exception {
        INodeHelper helper = nodeHelper != null ? nodeHelper : new SystemFunctionResolver(context);
        EntityDataSet entitySet = new EntityDataSet(this, helper);

        entitySet.next();

        return new RuleQueryEvaluator(context, engine).evaluateAggregate(pattern, entitySet);
    }

    /**
     * Informational messages go to the rule process logger, at the verbose level when
     * verboseLogging is on and at the rules level otherwise. Non-rule processes print to standard
     * error, and a rule process without a logger drops the message.
     */
    public void logMessage(String message) {
        if (context.process instanceof RuleProcess) {
            Logger logger = ((RuleProcess) context.process).getLogger();

            if (logger != null) {
                logger.log(context.verboseLogging ? BASLogLevel.ALL_NO_SQL : BASLogLevel.RULES, new LogMessage(34, message));
            }
        } else {
            System.err.println(message);
        }
    }

    /**
     * Patterns that are neither attribute nor aggregate patterns add no facts.
     */
    private void resolvePattern(IFactPattern pattern, ResolvedFacts resolved) throws Exception {
        if (pattern instanceof AbstractAttributeFactPattern) {
            resolveAttributePattern((AbstractAttributeFactPattern) pattern, resolved);
        } else if (pattern instanceof AbstractAggregateFactPattern) {
            addAggregateFacts((AbstractAggregateFactPattern) pattern, resolved);
        }
    }

    /**
     * Composite keys are paths and go to resolvePathPattern, and a ReferenceListChangePattern is
     * only accepted on a path. For a simple key the object name may be one String or a Vector of
     * alternatives. Each name is searched in the node set, and one fact is added per matching node
     * that carries an object. If nothing matches, the name is resolved as a named object, then as
     * user facts, and finally logged as unresolved.
     */
    private void resolveAttributePattern(AbstractAttributeFactPattern pattern, ResolvedFacts resolved) throws Exception {
        ObjectFactParamKey paramKey = pattern.getParameterKey();
        int info;
        Object value;
        Vector objectsToCheck;
        AttributeFactPattern attributePattern;
        boolean factFound = false;

        if (paramKey.isComposite()) {
            resolvePathPattern(pattern, resolved);
        } else if (pattern instanceof ReferenceListChangePattern) {
            throw new Exception("Invalid use of the list " + pattern.getAttributePath());
        } else {
            // Any other non-composite pattern is cast to AttributeFactPattern; a mismatch throws
            // here and resolveFacts logs it.
            attributePattern = (AttributeFactPattern) pattern;
            info = attributePattern.getContextInfo();
            value = paramKey.getObjectName();

            // Normalises the name into a list so one loop handles both forms, e.g. "Order" becomes
            // ["Order"].
            if (value instanceof String) {
                objectsToCheck = new Vector(1);
                objectsToCheck.add(value);
            } else {
                objectsToCheck = (Vector) value;
            }

            for (Object objectToCheck : objectsToCheck) {
                String name = (String) objectToCheck;
                Collection nodes = findTreeNodes(name, attributePattern, resolved);

                if (nodes != null && nodes.size() > 0) {
                    factFound = true;

                    ObjectTreeNode node;
                    IObject object;
                    Vector objectNames;
                    Vector objectIds;
                    WSContextInfo contextInfo;
                    int sequenceNo;

                    for (Object element : nodes) {
                        node = (ObjectTreeNode) element;
                        object = node.getObject();

                        if (object != null) {
                            objectNames = new Vector(1);
                            objectNames.add(name);
                            objectIds = new Vector(1);
                            objectIds.add(new Long(object.getId()));
                            contextInfo = node.getContextInfo();
                            // Nodes without context info get sequence number -1, the same value
                            // used for objects resolved by name below.
                            sequenceNo = contextInfo == null ? -1 : contextInfo.getSequenceNo();
                            // The single name serves as both path names and object names because a
                            // simple key has only one step.
                            addObjectAttributeFact(object, objectNames, objectNames, objectIds, resolved, attributePattern, sequenceNo);
                        }
                    }
                }
            }

            // Only when no node matched: the name is tried as a notification, the requestor or a
            // singleton entity, and a hit is registered in the node set as well as turned into a
            // fact.
            if (!factFound) {
                IObject namedObject = resolveNamedObject(value, attributePattern);

                if (namedObject != null) {
                    factFound = true;

                    Vector objectNames = new Vector(1);
                    objectNames.add(namedObject.getName());
                    Vector objectIds = new Vector(1);
                    objectIds.add(new Long(namedObject.getId()));
                    addObjectAttributeFact(namedObject, objectNames, objectNames, objectIds, resolved, attributePattern, -1);
                } else if (info == 8) {
                    if (context.isSystemContext()) {
                        factFound = addSystemUserFacts(resolved, attributePattern);
                    } else {
                        factFound = addGuestUserFacts(resolved, attributePattern);
                    }
                }
            }

            // Still unresolved: for list context infos a placeholder fact per name is added so
            // list patterns still receive a value, and the failure is logged in every case.
            if (!factFound) {
                String attrName;

                if (WSContextInfo.isListInfo(info)) {
                    for (Object objectToCheck : objectsToCheck) {
                        String name = (String) objectToCheck;
                        addAttributeFact(name, attributePattern, resolved);
                    }
                }

                if ((attrName = attributePattern.getAttributeName()) != null) {
                    logMessage("Value of attribute " + attrName + " of object " + value + " could not be resolved");
                } else {
                    logMessage("Value of " + value + " could not be resolved");
                }
            }
        }
    }

    /**
     * Adds a fact with an empty parameter value whose value is an UndefinedValue of the
     * attribute's declared type, or an empty string when the pattern has no attribute. The
     * attribute path is checked against the domain model, and an unknown path throws.
     */
    private void addAttributeFact(String objectName, AttributeFactPattern attributePattern, ResolvedFacts resolved) throws Exception {
        Vector objectNames = new Vector(1);

        objectNames.add(objectName);

        ObjectFactParamKey paramKey = new ObjectFactParamKey(objectNames, objectNames, attributePattern.getContextInfo());
        String attribute = attributePattern.getAttributeName();
        Object attributeValue;
        ObjectFactParamValue paramValue = new ObjectFactParamValue();

        if (attribute == null) {
            attributeValue = "";
        } else {
            DomainVersionHelper helper = new DomainVersionHelper(context.domainVersion);
            EntityAttribute entityAttribute = helper.findAttribute(helper.analysePath(attributePattern.getAttributePath(), null, null));

            if (entityAttribute == null) {
                throw new Exception("Invalid attribute path " + attributePattern.getAttributePath());
            }
            attributeValue = new UndefinedValue(entityAttribute.getType());
        }

        resolved.facts.addFact(new Fact(new AttributeFactPattern(paramKey, attribute, attributePattern.getRelatedPattern()), paramValue, attributeValue));
    }

    /**
     * Static variant of resolveNamedObject without notification handling. It builds a fresh
     * ExecutionContext from the process and engine, tries the requestor when the pattern's context
     * info is 8, then a singleton entity by name, and adds any result to the given node set with
     * context info 8 or 1.
     */
    public static IObject resolveEntity(Object identifier, AbstractAttributeFactPattern attributePattern, ObjectNodeSet factStore, RuleProcess process, ExecutionEngine engine) throws Exception {
        IEntity entity = null;
        ExecutionContext ctx = new ExecutionContext(null, process, engine);

        if (attributePattern.getContextInfo() == 8) {
            entity = findRequestorEntity(ctx, engine);
        }

        if (entity == null && identifier instanceof String) {
            entity = findSingletonEntity((String) identifier, ctx, engine);
        }

        if (entity != null) {
            if (attributePattern.getContextInfo() == 8) {
                factStore.addObject(entity, new WSContextInfo(8));
            } else {
                factStore.addObject(entity, new WSContextInfo(1));
            }
        }

        return entity;
    }

    /**
     * A name matching a notification definition creates a new notification; otherwise the
     * requestor (context info 8) and then a singleton entity are tried. A result is registered so
     * that findTreeNodes sees it, through the RuleProcess when there is one and directly in the
     * node set otherwise. Returns null when nothing is found, e.g. for a non-singleton entity
     * name.
     */
    private IObject resolveNamedObject(Object identifier, AbstractAttributeFactPattern attributePattern) throws Exception {
        Object object = null;

        // Notification names take precedence; the requestor and singleton lookups are not tried
        // for them.
        if (identifier instanceof String && context.domainVersion.getNotificationDefinition((String) identifier) != null) {
            object = engine.createNotification(context, (String) identifier);
        } else {
            if (attributePattern.getContextInfo() == 8) {
                object = findRequestorEntity(context, engine);
            }

            if (object == null && identifier instanceof String) {
                object = findSingletonEntity((String) identifier, context, engine);
            }
        }

        if (object != null) {
            // The RuleProcess path registers non-requestor objects with null context info, while
            // the direct path uses info 1.
            if (context.process instanceof RuleProcess) {
                if (attributePattern.getContextInfo() == 8) {
                    ((RuleProcess) context.process).registerObject(object, factStore, new WSContextInfo(8), -1);
                } else {
                    ((RuleProcess) context.process).registerObject(object, factStore, null, -1);
                }
            } else {
                if (attributePattern.getContextInfo() == 8) {
                    factStore.addObject((IObject) object, new WSContextInfo(8));
                } else {
                    factStore.addObject((IObject) object, new WSContextInfo(1));
                }
            }
        }

        return (IObject) object;
    }

    /**
     * Derives the value as follows. No attribute gives the object's id and name, "ID" gives the id
     * as a Long, and anything else reads the attribute and, for entities, fills in binary data not
     * yet loaded. A null result becomes an UndefinedValue of the attribute type, which stays null
     * in the first two cases.
     */
    private void addObjectAttributeFact(IObject object, Vector pathNames, Vector objectNames, Vector objectIds, ResolvedFacts resolved, AttributeFactPattern attributePattern, int sequenceNum) throws Exception {
        Object attributeValue = null;
        DOType type = null;
        String attribute = attributePattern.getAttributeName();

        if (attribute == null) {
            attributeValue = new EntityIdAndName(new Long(object.getId()), object.getName());
        } else {
            if (attribute.equals("ID")) {
                attributeValue = new Long(object.getId());
            } else {
                attributeValue = object.getAttributeValue(attribute);
                type = object.getTypeForPath(attribute);

                // Opaque data is fetched from the engine only when the value is null, and complex
                // types are walked recursively for nested opaque fields.
                if (object instanceof IEntity) {
                    if (!type.isPrimitive()) {
                        loadBinaryAttributes(attributeValue, type, attribute, object);
                    } else if (attributeValue == null && type.getName().equals(SDOType.OPAQUE.getName())) {
                        attributeValue = engine.getBinaryData(context, object.getName(), new Long(object.getId()), attribute);
                    }
                }
            }
        }

        // Restriction is checked after loading, so a restricted value is still fetched but ends up
        // as UndefinedValue.
        if (restrictAccess && object instanceof IEntity) {
            if (isAccessRestricted((IEntity) object, attribute)) {
                attributeValue = null;
            }
        }

        if (attributeValue == null) {
            attributeValue = new UndefinedValue(type);
        }

        // For path patterns pathNames holds the path steps while objectNames holds the names of
        // the objects visited along it; for simple keys both are the same list.
        ObjectFactParamKey paramKey = new ObjectFactParamKey(pathNames, objectNames, attributePattern.getContextInfo());
        Fact fact = new Fact(new AttributeFactPattern(paramKey, attribute, attributePattern.getRelatedPattern()), new ObjectFactParamValue(objectIds), attributeValue, sequenceNum);

        resolved.facts.addFact(fact);
    }

    /**
     * Answers AccessLevel, LoginName and Locale for a user without a requestor entity and returns
     * true when it added a fact. Any other or missing attribute returns false, so the caller logs
     * it as unresolved.
     */
    private boolean addGuestUserFacts(ResolvedFacts resolved, AttributeFactPattern attributePattern) throws Exception {
        Object attributeValue;
        String attributeName = attributePattern.getAttributeName();

        if (attributeName == null) {
            return false;
        }

        // Facts are keyed by the name RegularUser with an empty parameter value rather than by an
        // entity id.
        ObjectFactParamKey paramKey = new ObjectFactParamKey("RegularUser", "RegularUser", attributePattern.getContextInfo());

        if (attributeName.equals("AccessLevel")) {
            attributeValue = AccessLevel.GUEST_ACCESS_LEVEL.getName();
            Fact fact = new Fact(new AttributeFactPattern(paramKey, attributeName, attributePattern.getRelatedPattern()), new ObjectFactParamValue(), attributeValue);
            resolved.facts.addFact(fact);
            return true;
        }

        if (attributeName.equals("LoginName")) {
            attributeValue = "BAS_Guest@@";
            Fact fact = new Fact(new AttributeFactPattern(paramKey, attributeName, attributePattern.getRelatedPattern()), new ObjectFactParamValue(), attributeValue);
            resolved.facts.addFact(fact);
            return true;
        }

        if (attributeName.equals("Locale")) {
            String attributeValueStr = "";
            DomainVersionHelper helper = new DomainVersionHelper(getDomainVersion());
            BASLocale locale = helper.getDefaultLocale();

            // Without a default locale in the domain the Locale fact is an empty string.
            if (locale != null) {
                attributeValueStr = locale.getName();
            }

            Fact fact = new Fact(new AttributeFactPattern(paramKey, attributeName, attributePattern.getRelatedPattern()), new ObjectFactParamValue(), attributeValueStr);
            resolved.facts.addFact(fact);
            return true;
        }

        return false;
    }

    /**
     * In a system context only AccessLevel is answered, with the value "System"; every other
     * attribute returns false.
     */
    private boolean addSystemUserFacts(ResolvedFacts resolved, AttributeFactPattern attributePattern) throws Exception {
        String attributeValueStr;
        String attributeName = attributePattern.getAttributeName();

        if (attributeName == null) {
            return false;
        }

        ObjectFactParamKey paramKey = new ObjectFactParamKey("RegularUser", "RegularUser", attributePattern.getContextInfo());

        if (attributeName.equals("AccessLevel")) {
            attributeValueStr = "System";
            Fact fact = new Fact(new AttributeFactPattern(paramKey, attributeName, attributePattern.getRelatedPattern()), new ObjectFactParamValue(), attributeValueStr);
            resolved.facts.addFact(fact);
            return true;
        }

        return false;
    }

    /**
     * Resolves a composite key. The first object name, or its list of alternatives, is the root:
     * it is found in the node set or fetched by name, and each root node is then walked along
     * pathNames by resolvePathNode. Returns the object reached by the last walk, which is the list
     * owner for list patterns and null for attribute patterns.
     */
    private IObject resolvePathPattern(AbstractAttributeFactPattern pattern, ResolvedFacts resolved) throws Exception {
        ObjectFactParamKey paramKey = pattern.getParameterKey();
        Vector pathNames = paramKey.getPathNames();
        Vector keyNames = paramKey.getObjectNames();
        boolean factFound = false;
        IObject result = null;

        // Fewer than two object names leaves no path to walk, so null is returned without any
        // fact.
        if (keyNames == null || keyNames.size() < 2)
            return null;

        Vector rootNames = new Vector();
        Object first = keyNames.firstElement();

        if (first instanceof String) {
            rootNames.add(first);
        } else {
            rootNames = (Vector) first;
        }

        for (Object root : rootNames) {
            String rootName = (String) root;
            Collection nodes = findTreeNodes(rootName, pattern, resolved);

            // A root not yet in the node set is fetched by name and then searched again, so it
            // passes the same context info filter.
            if (nodes == null || nodes.size() == 0) {
                resolveNamedObject(rootName, pattern);
                nodes = findTreeNodes(rootName, pattern, resolved);
            }

            if (nodes != null && nodes.size() > 0) {
                factFound = true;

                for (Object element : nodes) {
                    ObjectTreeNode node = (ObjectTreeNode) element;
                    Vector objectNames = new Vector();

                    // Walking starts at index 1 because index 0 of pathNames is the root itself,
                    // and each root node gets fresh id and name lists.
                    result = resolvePathNode(node, pattern, pathNames, 1, new Vector(), objectNames, resolved);
                }
            }
        }

        if (!factFound) {
            // Unlike the simple case, placeholders are added only for attribute patterns in a list
            // context; any other pattern just gets a log line.
            if (WSContextInfo.isListInfo(pattern.getContextInfo()) && pattern instanceof AttributeFactPattern) {
                for (Object element : rootNames) {
                    String rootName = (String) element;
                    addAttributeFact(rootName, (AttributeFactPattern) pattern, resolved);
                }
            } else {
                logMessage("Value for path " + pattern.getAttributePathWithPrefix() + " could not be resolved");
            }
        }

        return result;
    }

    /**
     * Recursive step: appends the current object's id and name, then either ends the walk or
     * follows reference pathNames[nodeIndex] and recurses into the linked nodes. With pathNames
     * [Order, Customer], the Order node has nodeIndex 1, which is not equal to size 2, so the
     * Customer reference is followed. At each Customer node nodeIndex 2 equals the size and the
     * attribute fact is added there.
     */
    private IObject resolvePathNode(ObjectTreeNode treeNode, AbstractAttributeFactPattern pattern, Vector pathNames, int nodeIndex, Vector objectIds, Vector objectNames, ResolvedFacts resolved) throws Exception {
        IObject object = treeNode.getObject();

        objectIds.add(new Long(object.getId()));
        objectNames.add(object.getName());

        // List patterns stop one step earlier because the last path name is the list attribute
        // itself, e.g. [Order, Lines] stops at the Order node and reads its Lines references.
        if (pattern instanceof RefListFactPattern) {
            if (nodeIndex == pathNames.size() - 1) {
                Vector referencedObjects = new Vector();
                String attribute = (String) pathNames.lastElement();
                ObjectReference[] references = object.getReferences(attribute);

                // References absent from the object are loaded through the engine instead.
                if (references == null || references.length == 0) {
                    referencedObjects = engine.getObjectReferences(context, (IEntity) object, attribute);
                } else {
                    for (int i = 0; i < references.length; i++) {
                        referencedObjects.add(references[i]);
                    }
                }

                ObjectFactParamValue paramValue = new ObjectFactParamValue(objectIds);
                Fact fact = new Fact(pattern, paramValue.createPartialValue(pattern.getParameterKey()), referencedObjects);

                resolved.facts.addFact(fact);
                return object;
            }
        } else if (pattern instanceof ReferenceListChangePattern) {
            if (nodeIndex == pathNames.size() - 1) {
                addReferenceChangeFact(object, (String) pathNames.lastElement(), (ReferenceListChangePattern) pattern, objectIds, resolved);
                return object;
            }
        } else if (nodeIndex == pathNames.size()) {
            addObjectAttributeFact(object, pathNames, objectNames, objectIds, resolved, (AttributeFactPattern) pattern, -1);
            return null;
        }

        String attrName = (String) pathNames.get(nodeIndex);
        // Linked nodes are cached on the tree node, so a later walk through the same node reuses
        // them instead of querying again.
        Collection linkedTreeNodes = treeNode.getReference(attrName);

        if (linkedTreeNodes == null || linkedTreeNodes.size() == 0) {
            IEntity[] references;
            ObjectReference[] objReferences = object.getReferences(attrName);
            linkedTreeNodes = new Vector();

            // Without in-memory references only entities can be queried; a non-entity object ends
            // this branch with a log message and no fact.
            if (objReferences == null) {
                if (!(object instanceof IEntity)) {
                    logMessage("References for attribute " + attrName + " of object " + object.getName() + " " + object.getId() + " not found.");
                    return null;
                }

                references = new RuleQueryEvaluator(context, engine).getReferencedEntities((IEntity) object, attrName, true, true);

                // A null query result still yields a partial fact covering the part of the path
                // already walked.
                if (references == null) {
                    addPartialAttributeFact((AttributeFactPattern) pattern, pathNames, nodeIndex, objectNames, objectIds, resolved);
                    return null;
                }

                for (IEntity reference : references) {
                    linkedTreeNodes.add(new ObjectTreeNode(reference, treeNode.getIdx(), new WSContextInfo(1)));
                }
            } else {
                // Each stored reference is loaded as an entity and recorded in resolved.entities;
                // references that cannot be loaded are logged and skipped.
                for (ObjectReference reference : objReferences) {
                    IEntity entityRef = resolveReference(reference, resolved);

                    if (entityRef != null) {
                        linkedTreeNodes.add(new ObjectTreeNode(entityRef, treeNode.getIdx(), new WSContextInfo(1)));
                    } else {
                        logMessage("Reference for attribute " + attrName + " of object " + object.getName() + " " + object.getId() + " not found. Reference name and id are " + reference.m_objectName + " " + reference.m_objectId);
                    }
                }
            }
            treeNode.addReference(attrName, linkedTreeNodes);
        }
        nodeIndex++;

        IObject result = null;

        for (Object linkedTreeNode : linkedTreeNodes) {
            // Each branch gets copies of the id and name lists so sibling branches do not see each
            // other's entries; only the last branch's result is returned.
            result = resolvePathNode((ObjectTreeNode) linkedTreeNode, pattern, pathNames, nodeIndex, new Vector(objectIds), new Vector(objectNames), resolved);
        }

        return result;
    }

    /**
     * Adds a Boolean fact telling whether the node set holds objects of the referred type that are
     * tracked for this owner name, id and list attribute. When the referred name is an entity
     * group, every member name is checked.
     */
    private void addReferenceChangeFact(IObject object, String attribute, ReferenceListChangePattern pattern, Vector objectIds, ResolvedFacts resolved) throws Exception {
        String objectName = object.getName();
        long id = object.getId();
        DomainVersionHelper helper = new DomainVersionHelper(context.domainVersion);
        EntityAttribute entityAttribute = (EntityAttribute) ConfigurationModelUtils.findElementByName(helper.getAttributes(objectName), attribute);
        boolean hasMatchingNodes = false;

        // The attribute must exist on the owner and be a reference, otherwise an exception
        // propagates to resolveFacts.
        if (entityAttribute == null || !entityAttribute.isReference())
            throw new Exception("Attribute " + attribute + " is not found in business object " + objectName + " or is not a reference");

        Vector objectNames = new Vector();
        String referredName = entityAttribute.getReferredName();
        EntityGroup group = context.domainVersion.getEntityGroup(referredName);

        if (group != null) {
            for (Object member : group.getMembers()) {
                objectNames.add(member);
            }
        } else {
            objectNames.add(referredName);
        }

        // Type 0 is satisfied by flag 16 or, failing that, 32; types outside 0..3 leave the result
        // false.
        int type = pattern.getType();

        // Pattern types 0..3 map onto the context info flags 16, 32 and 64 of the tracked nodes
        if (type == 0) {
            hasMatchingNodes = hasMatchingNodes(objectNames, 16, objectName, id, attribute);

            if (!hasMatchingNodes) {
                hasMatchingNodes = hasMatchingNodes(objectNames, 32, objectName, id, attribute);
            }
        } else if (type == 1) {
            hasMatchingNodes = hasMatchingNodes(objectNames, 16, objectName, id, attribute);
        } else if (type == 2) {
            hasMatchingNodes = hasMatchingNodes(objectNames, 32, objectName, id, attribute);
        } else if (type == 3) {
            hasMatchingNodes = hasMatchingNodes(objectNames, 64, objectName, id, attribute);
        }

        ObjectFactParamValue value = new ObjectFactParamValue(objectIds).createPartialValue(pattern.getParameterKey());
        Fact fact = new Fact(pattern, value, new Boolean(hasMatchingNodes));

        resolved.facts.addFact(fact);
    }

    /**
     * Finds nodes named name that match the pattern's context info. An attribute pattern in a list
     * context tied to a list change pattern first resolves the owning object and returns only
     * nodes linked to that owner and list attribute. Other list-context patterns keep nodes whose
     * info type shares a bit with the pattern's info, and everything else uses the node set's name
     * and info lookup. Returns null when nothing matches.
     */
    private Collection findTreeNodes(String name, AbstractAttributeFactPattern pattern, ResolvedFacts resolved) {
        int info = pattern.getContextInfo();

        if (pattern instanceof AttributeFactPattern && WSContextInfo.isListInfo(info)) {
            AttributeFactPattern attributePattern = (AttributeFactPattern) pattern;
            IFactPattern relatedPattern = attributePattern.getRelatedPattern();

            if (relatedPattern != null && relatedPattern instanceof ReferenceListChangePattern) {
                ReferenceListChangePattern listChangePattern = (ReferenceListChangePattern) relatedPattern;
                IObject referringObject = null;

                // A failure while resolving the owner leaves it null, which returns no nodes.
                try {
                    referringObject = resolvePathPattern(listChangePattern, resolved);
                } catch (Exception e) {
                }

                if (referringObject == null)
                    return null;

                ObjectFactParamKey paramKey = listChangePattern.getParameterKey();
                Vector pathNames = paramKey.getPathNames();
                String attribute = (String) pathNames.lastElement();
                return factStore.findNodesByNameAndInfo(name, info, referringObject.getName(), referringObject.getId(), attribute);
            } else {
                Collection nodes = factStore.findNodesByName(name);

                if (nodes == null)
                    return null;

                Vector matches = new Vector();

                for (Object element : nodes) {
                    ObjectTreeNode node = (ObjectTreeNode) element;

                    // Bitwise test, e.g. pattern info 48 matches nodes of type 16 or 32, since 48
                    // & 16 and 48 & 32 are both non-zero.
                    if ((node.getContextInfo().getType() & info) != 0) {
                        matches.add(node);
                    }
                }

                return matches.size() > 0 ? matches : null;
            }
        } else {
            return factStore.findNodesByNameAndInfo(name, info, null, -1, null);
        }
    }

    /**
     * A function aggregate becomes one AggregateFact with an empty parameter value and this
     * resolver as provider. An IN aggregate becomes one fact per binding built from the values of
     * its object pattern. When no binding can be built, only a log line is written.
     */
    private void addAggregateFacts(AbstractAggregateFactPattern pattern, ResolvedFacts resolved) throws Exception {
        if (pattern instanceof FunctionAggregateFactPattern) {
            resolved.facts.addFact(new AggregateFact(pattern, new ObjectFactParamValue(), (FunctionAggregateFactPattern) pattern, this));
        } else {
            Collection aggregateBindings = buildInAggregateBindings((InAggregateFactPattern) pattern);

            if (aggregateBindings == null) {
                logMessage("Unable to resolve facts for the following pattern " + pattern.toDebugString());
                return;
            }

            Iterator iter = aggregateBindings.iterator();

            while (iter.hasNext()) {
                AggregateBinding binding = (AggregateBinding) iter.next();
                AggregateFact aggFact = new AggregateFact(pattern, binding.paramValue, binding.aggregatePattern, this);

                resolved.facts.addFact(aggFact);
            }
        }
    }

    /**
     * The loaded entity is appended to resolved.entities before the caller checks it for null.
     */
    private IEntity resolveReference(ObjectReference ref, ResolvedFacts resolved) throws Exception {
        IEntity entity = engine.getEntity(context, ref.m_objectName, new Long(ref.m_objectId));

        resolved.entities.add(entity);

        return entity;
    }

    /**
     * Builds the object names from the names already visited plus the pattern's own names from
     * startFrom on. For example, visited [Order], pattern names [Order, Customer] and startFrom 1
     * give [Order, Customer]. The fact value is an empty string.
     */
    private void addPartialAttributeFact(AttributeFactPattern attributePattern, Vector pathNames, int startFrom, Vector objectNames, Vector objectIds, ResolvedFacts resolved) {
        ObjectFactParamValue value = new ObjectFactParamValue(objectIds);
        Vector initialNames = attributePattern.getParameterKey().getObjectNames();
        Vector pNames = new Vector(initialNames.size());
        pNames.addAll(objectNames);

        for (int i = startFrom; i < initialNames.size(); i++) {
            pNames.add(initialNames.get(i));
        }

        ObjectFactParamKey paramKey = new ObjectFactParamKey(pathNames, pNames, attributePattern.getContextInfo());
        ObjectFactParamValue partialValue = value.createPartialValue(paramKey);
        Fact factWithPartialValue = new Fact(new AttributeFactPattern(paramKey, attributePattern.getAttributeName(), attributePattern.getRelatedPattern()), partialValue, "");

        resolved.facts.addFact(factWithPartialValue);
    }

    /**
     * Resolves the IN pattern's object pattern through resolveFacts on a one-element set. Then,
     * for each resulting fact whose value is an EntityIdAndName, it builds an EXISTS aggregate
     * over the condition owner IN path AND owner.ID=id. Returns null when there is no value or
     * every condition fails to build.
     */
    private Collection buildInAggregateBindings(InAggregateFactPattern inAggregatePattern) {
        AttributeFactPattern valueFactPattern = inAggregatePattern.getObjectPattern();
        AttributeFactPattern aggregateFactPattern = inAggregatePattern.getAggregateObjectPattern();
        DomainVersionHelper helper = new DomainVersionHelper(context.domainVersion);
        String ownerObject = helper.getOwnerName(aggregateFactPattern.getParameterKey());
        String ruleTemplate = ownerObject + " IN " + aggregateFactPattern.getAttributePathWithPrefix() + " AND " + ownerObject + "." + "ID" + "=";
        HashSet objectsToResolve = new HashSet();

        objectsToResolve.add(valueFactPattern);

        ResolvedFacts resolved = this.resolveFacts(objectsToResolve);
        Vector allFacts = resolved.facts.getAllFacts();

        // No values yields no bindings, and addAggregateFacts then logs the pattern as unresolved.
        if (allFacts == null || allFacts.size() == 0)
            return null;

        Vector bindings = new Vector();

        for (Object element : allFacts) {
            Fact fact = (Fact) element;
            Object value = fact.getValue();

            if (value instanceof EntityIdAndName) {
                EntityIdAndName valueIdAndName = (EntityIdAndName) value;
                // For id 42 the condition text ends in ".ID=42", so each binding tests one
                // concrete owner id.
                String ruleWithCurrentId = ruleTemplate + valueIdAndName.m_id;
                // A dummy rule is built only to obtain the parsed condition for the given id
                ruleWithCurrentId = "if " + ruleWithCurrentId + " then " + "WAIT";

                // A condition that fails to parse drops only that binding.
                try {
                    IPredicateNode node = RuleUtils.getCondition(new Rule(ruleWithCurrentId), null, null);
                    AggregateBinding binding = new AggregateBinding();

                    binding.paramValue = fact.getParamValue();
                    // Each binding keeps the fact's parameter value, so the aggregate fact is
                    // keyed like the value it was built from.
                    binding.aggregatePattern = new FunctionAggregateFactPattern(aggregateFactPattern, node, "EXISTS", this.nodeHelper);

                    bindings.add(binding);
                } catch (Exception e) {
                }
            }
        }

        return bindings.size() > 0 ? bindings : null;
    }

    /**
     * Only definitions marked singleton are queried, by entity name with the two Integer 1
     * arguments, and the first entity returned is used. Unknown names, non-singletons, empty
     * results and query failures all return null; a failure is first printed to standard error.
     */
    public static IEntity findSingletonEntity(String entityName, ExecutionContext ctx, ExecutionEngine engine) {
        IEntityDefinition def = ctx.domainVersion.getEntityDefinition(entityName);

        if (def == null)
            return null;

        if (def.isSingleton()) {
            Query q = new Query(entityName);

            try {
                IEntity[] entities = engine.doExecuteQuery(ctx, q, new Integer(1), new Integer(1), false, null, null, true, false).getEntities();

                if (entities == null || entities.length == 0)
                    return null;
                else
                    return entities[0];
            } catch (Exception e) {
                System.err.println("Exception while getting singleton object. Exception class=" + e.getClass().getName() + " message " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Returns true only when the context has an access level, the entity's LoginName differs from
     * the context login, and the attribute access level is 3 or 5. Any exception, such as a
     * non-String LoginName, returns false.
     */
    private boolean isAccessRestricted(IEntity entity, String attribute) {
        try {
            String login = (String) entity.getAttributeValue("LoginName");

            if (context.accessLevel == null)
                return false;

            if (context.loginName != null && context.loginName.equals(login))
                return false;

            int level = context.accessLevel.getAttributeAccessLevel(entity.getName(), attribute);
            return level == 3 || level == 5;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Takes the requestor identifier from the current request, or from the session when there is
     * no request, and loads it through the engine. A missing identifier or id -1 gives null.
     */
    public static IEntity findRequestorEntity(ExecutionContext ctx, ExecutionEngine engine) throws Exception {

        IEntity requestor = null;
        Object entityValue = null;
        EntityIdentifier id;

        if (ctx.request != null) {
            id = ctx.request.getRequestor();
        } else {
            id = SessionManager.getInstance().getRequestor(ctx.sessionId);
        }

        if (id != null && id.getId() != -1) {
            requestor = engine.getEntity(ctx, id.getName(), new Long(id.getId()));
        }

        return requestor;
    }

    /**
     * Only a value holding exactly one DataObject is filled in; any other value or array length is
     * left unchanged.
     */
    private void loadBinaryAttributes(Object data, DOType type, String path, IObject object) throws Exception {
        if (!(data instanceof DataObject[])) {
            return;
        }

        DataObject[] entities = (DataObject[]) data;

        if (entities.length != 1) {
            return;
        }

        loadBinaryAttributes(entities[0], type, "", path, object);
    }

    /**
     * Walks the type's attributes depth-first and builds dotted sub-paths. For example, path
     * "Profile" with attribute Address holding opaque Photo gives subPath "Address.Photo" and
     * fetch path "Profile.Address.Photo". Only opaque fields that are still null are fetched, and
     * they are written into the DataObject in place.
     */
    private void loadBinaryAttributes(DataObject entity, DOType type, String prefixPath, String path, IObject object) throws Exception {
        DOAttribute[] attributes = type.getAttributes();

        for (int i = 0; i < attributes.length; i++) {
            DOType subType = attributes[i].getType();
            String subPath = prefixPath.length() == 0 ? attributes[i].getName() : prefixPath + "." + attributes[i].getName();

            if (!subType.isPrimitive()) {
                loadBinaryAttributes(entity, subType, subPath, path, object);
            } else if (subType.getName().equals(SDOType.OPAQUE.getName())) {
                if (entity.getAttributeValue(subPath) == null) {
                    try {
                        entity.setAttributeValue(subPath, engine.getBinaryData(context, object.getName(), new Long(object.getId()), path + "." + subPath));
                    } catch (AccessDeniedException e) {
                        throw new ExecutionException(e.getMessage(), -1, true);
                    }
                }
            }
        }

    }

    /**
     * Stops at the first name that has any node with factInfo for the given owner name, id and
     * attribute.
     */
    private boolean hasMatchingNodes(Vector objectNames, int factInfo, String objectName, long objectId, String attribute) {
        boolean matchFound = false;
        Iterator iter = objectNames.iterator();

        while (iter.hasNext()) {
            String name = (String) iter.next();
            Collection nodes = factStore.findNodesByNameAndInfo(name, factInfo, objectName, objectId, attribute);

            if (nodes != null && nodes.size() > 0) {
                matchFound = true;
                break;
            }
        }

        return matchFound;
    }

    /**
     * Same routing as logMessage, but at error level and without the verbose switch.
     */
    private void logError(String message) {
        if (context.process instanceof RuleProcess) {
            Logger logger = ((RuleProcess) context.process).getLogger();

            if (logger != null) {
                logger.error(message);
            }
        } else {
            System.err.println(message);
        }
    }

    /**
     * Pairs a per-value EXISTS aggregate pattern with the parameter value of the fact it was built
     * from.
     */
    public static class AggregateBinding {
        public FunctionAggregateFactPattern aggregatePattern;
        public ObjectFactParamValue paramValue;
    }

    /**
     * Accumulator shared by every resolve step: facts gathers the produced facts and entities the
     * entities loaded while following references.
     */
    public static class ResolvedFacts {
        public FactsTuple facts;
        public Collection entities;

        public ResolvedFacts() {
            facts = new FactsTuple();
            entities = new Vector();
        }
    }
}
