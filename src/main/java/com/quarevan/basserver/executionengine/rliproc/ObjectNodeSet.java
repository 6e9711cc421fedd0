/*
 * Holds a sorted set of ObjectTreeNode roots and answers lookups over them; each root wraps an
 * IObject with its context info and named references to further nodes. addObject is the main
 * entry: it adjusts the context type, then either merges the context into an equal node already
 * present or inserts a new node. The find methods filter roots by object name, id and context
 * compatibility. The path methods then walk named references from those roots down a list of path
 * names through collectPath. Entity lookups and reference removal recurse through each root's
 * reference tree, while the remove methods drop roots while iterating the set.
 */
package com.quarevan.basserver.executionengine.rliproc;

import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.domain.operation.IObject;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.ObjectFactParamValue;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleengine.ObjectTreeNode;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class ObjectNodeSet implements Serializable {
    /**
     * Raw TreeSet of ObjectTreeNode: its order and duplicate rejection come from the nodes' own
     * ordering, and every method casts it when iterating.
     */
    private TreeSet nodes = new TreeSet();

    public int count() {
        return nodes.size();
    }

    /**
     * Builds a new set from the copySpecial result of each node, rather than sharing node
     * instances as addAllNodes does.
     */
    public ObjectNodeSet copy() {
        ObjectNodeSet nodeSet = new ObjectNodeSet();
        for (ObjectTreeNode node : (TreeSet<ObjectTreeNode>)nodes)
            nodeSet.nodes.add(node.copySpecial());
        return nodeSet;
    }

    public void addObject(IObject object, WSContextInfo contextInfo) {
        int type = contextInfo.getType();

        // For context types 2, 4, 256, 260 and 128 the context is rebuilt with bit 1 also set,
        // e.g. type 4 becomes 5 and 256 becomes 257; other types pass through unchanged.
        if (type == 2 || type == 4 ||
                type == 256 || type == 260 ||
                type == 128)
            contextInfo = new WSContextInfo(type | 1, contextInfo);

        // The current size becomes the new node's index, so the first node gets 0 and the next 1,
        // though the node is only kept if no equal node exists.
        ObjectTreeNode newNode = new ObjectTreeNode(object, nodes.size(), contextInfo);

        ObjectTreeNode existingNode = null;
        // Linear scan with equals rather than a TreeSet lookup, so matching follows
        // ObjectTreeNode.equals and not the set's ordering.
        for (ObjectTreeNode node : (TreeSet<ObjectTreeNode>)nodes) {
            if (node.equals(newNode)) {
                existingNode = node;
                break;
            }
        }
        if (existingNode != null) { // замена узла
            // The existing context is deep-copied before merging, so the node's current context
            // stays untouched unless merge reports a change and the copy is set back.
            WSContextInfo existingContext = existingNode.getContextInfo().deepCopy();
            if (existingContext.merge(contextInfo)) // поменять контекст узла
                existingNode.setContextInfo(existingContext);
        } else
            nodes.add(newNode);
    }    
    /**
     * Adds the other set's node instances themselves, so both sets then share them; nodes the
     * TreeSet treats as duplicates are skipped.
     */
    public void addAllNodes(ObjectNodeSet otherSet) {
        nodes.addAll(otherSet.nodes);
    }

    /**
     * Adds each node from otherSet whose object name does not yet occur in this set. Since
     * countByName reads this set as it grows, only the first node of each new name is taken: with
     * other names [X, X] and no X here, one X is added.
     */
    public void addNewNodesFrom(ObjectNodeSet otherSet) {
        Collection objNodes = otherSet.getNodes();
        if (objNodes != null)
            for (ObjectTreeNode objNode : (Collection<ObjectTreeNode>)objNodes)
                if (countByName(objNode.getObject().getName()) == 0)
                    nodes.add(objNode);
    }

    public Collection getObjects() {
        Vector objects = new Vector();
        for (ObjectTreeNode node : (TreeSet<ObjectTreeNode>)nodes)
            objects.add(node.getObject());
        return objects;
    }

    /**
     * Returns a Vector snapshot in set order; changing the Vector does not change this set.
     */
    public Collection getNodes() {
        Vector newNodes = new Vector();
        for (ObjectTreeNode objNode : (TreeSet<ObjectTreeNode>)nodes)
            newNodes.add(objNode);
        return newNodes;
    }

    /**
     * A null name matches every node, leaving only the context compatibility test.
     */
    public Collection findNodesByNameAndInfo(String name, int type, String referrerName, long referrerId, String listAttribute) {
        Vector nodeArray = new Vector();
        for (ObjectTreeNode objNode : (TreeSet<ObjectTreeNode>)nodes) {
            if (name == null || objNode.getObject().getName().equals(name))
                if (objNode.getContextInfo().isCompatible(type, referrerName, referrerId, listAttribute))
                    nodeArray.add(objNode);
        }
        return nodeArray;
    }

    public Collection findNodesByName(String name) {
        Vector nodeArray = new Vector();
        for (ObjectTreeNode objNode : (TreeSet<ObjectTreeNode>)nodes) {
            if (name == null || objNode.getObject().getName().equals(name))
                    nodeArray.add(objNode);
        }
        return nodeArray;
    }

    /**
     * Keeps roots whose name is in names, as decided by that collection's contains, and then
     * filters them by context.
     */
    public Collection findNodesByNamesAndInfo(Collection names, int type, String referrerName, long referrerId, String listAttribute) {
        Vector nodeArray = new Vector();
        for (ObjectTreeNode objNode : (TreeSet<ObjectTreeNode>)nodes) {
            if (names.contains(objNode.getObject().getName()))
                if (objNode.getContextInfo().isCompatible(type, referrerName, referrerId, listAttribute))
                    nodeArray.add(objNode);
        }
        return nodeArray;
    }

    public Collection findNodesByNames(Collection names) {
        Vector nodeArray = new Vector();
        for (ObjectTreeNode objNode : (TreeSet<ObjectTreeNode>)nodes) {
            if (names.contains(objNode.getObject().getName()))
                    nodeArray.add(objNode);
        }
        return nodeArray;
    }

    public Collection findObjectsByNameAndInfo(String name, int type, String referrerName, long referrerId, String listAttribute) {
        Vector objArray = new Vector();
        for (ObjectTreeNode objNode : (TreeSet<ObjectTreeNode>)nodes) {
            IObject obj = objNode.getObject();
            if (name == null || obj.getName().equals(name))
                if (objNode.getContextInfo().isCompatible(type, referrerName, referrerId, listAttribute))
                    objArray.add(obj);
        }
        return objArray;
    }

    /**
     * Unlike the find methods, a null name matches nothing here, since equals(null) is false.
     */
    public Collection getObjectsByName(String name) {
        Vector objArray = new Vector();
        for (ObjectTreeNode node : (TreeSet<ObjectTreeNode>)nodes) {
            IObject obj = node.getObject();
            if (obj.getName().equals(name))
                objArray.add(obj);
        }
        return objArray;
    }

    /**
     * Returns 0 when no object has the name, 1 for exactly one, and -1 as soon as a second is
     * seen, which ends the scan early so callers can test for 0 without counting the whole set.
     */
    public int countByName(String name) {
        int count = 0;
        for (ObjectTreeNode node : (TreeSet<ObjectTreeNode>)nodes) {
            IObject obj = node.getObject();
            if (obj.getName().equals(name))
                if (count == 0)
                    count = 1;
                else {
                    count = -1;
                    break;
                }
        }
        return count;
    }

    /**
     * Returns null for an empty or absent path. Roots come from the key's object name or names
     * filtered by context; with one path name the roots' objects are the result, otherwise
     * collectPath follows pathNames[1] onward. E.g. path [Order, lines, item] returns the objects
     * reached via lines, then item, from each matching root.
     */
    public Collection findObjectsByPath(ObjectFactParamKey paramKey, int type, String referrerName, long referrerId, String listAttribute) {
        Vector pathNames = paramKey.getPathNames();
        if (pathNames == null || pathNames.size() == 0)
            return null;

        Collection nodeArray = findNodesForKey(paramKey, type, referrerName, referrerId, listAttribute);
        Vector objArray = new Vector();
        for (ObjectTreeNode node : (Collection<ObjectTreeNode>)nodeArray) {
            if (pathNames.size() == 1)
                objArray.add(node.getObject());
            else
                collectPath(node, pathNames, 1, objArray, false);
        }
        return objArray;
    }

    /**
     * topIndex is used as the root object id in findNodesByIdKey; the result holds nodes rather
     * than objects and is empty, not null, when no root matches.
     */
    public Collection findNodesByPath(ObjectFactParamKey paramKey, int topIndex) {
        Vector pathNames = paramKey.getPathNames();
        if (pathNames == null || pathNames.size() == 0)
            return null;

        Collection nodeArray = findNodesByIdKey(paramKey, topIndex);
        Vector eNodeArray = new Vector();
        if (nodeArray != null)
            for (ObjectTreeNode node : (Collection<ObjectTreeNode>)nodeArray) {
                if (pathNames.size() == 1)
                    eNodeArray.add(node);
                else
                    collectPath(node, pathNames, 1, eNodeArray, true);
            }
        return eNodeArray;
    }

    /**
     * Compares by reference, so an equal but distinct IObject is not found.
     */
    public ObjectTreeNode findNodeOf(IObject entityObject) {
        for (ObjectTreeNode objNode : (TreeSet<ObjectTreeNode>)nodes)
            if (objNode.getObject() == entityObject)
                return objNode;
        return null;
    }

    /**
     * Searches each root's whole reference tree depth first and returns the first matching object
     * at any depth.
     */
    public IObject findObjectByEntity(EntityIdAndName entityIdName) {
        for (ObjectTreeNode objNode : (TreeSet<ObjectTreeNode>)nodes) {
            IObject entityObject = findEntityObject(objNode, entityIdName);
            if (entityObject != null)
                return entityObject;
        }
        return null;
    }

    /**
     * Same search as findObjectByEntity, but returns the root whose tree holds the match.
     */
    public IObject findRootObjectByEntity(EntityIdAndName entityIdName) {
        for (ObjectTreeNode objNode : (TreeSet<ObjectTreeNode>)nodes)
            if (findEntityObject(objNode, entityIdName) != null)
                return objNode.getObject();
        return null;
    }

    /**
     * With no single id, paramValue's ids give one id per path level and must match the path names
     * in count; the first id picks roots via the key's object name or names. Each later id picks,
     * among the references named by that level, the node with that id. An id with no match makes
     * the whole call return null, dropping objects already gathered from other roots.
     */
    public Collection findObjectsByKeyValue(ObjectFactParamKey paramKey, ObjectFactParamValue paramValue) {
        Vector objArray = new Vector();

        Long id = paramValue.getId();

        if (id == null) {
            Vector keys = paramValue.getIds();
            Vector pathKeyNames = paramKey.getPathNames();
            if (keys == null || keys.size() == 0 || pathKeyNames == null || pathKeyNames.size() == 0 || keys.size() != pathKeyNames.size())
                return null;
            Long topKey = (Long)keys.firstElement();
            if (topKey == null)
                return null;
            Collection initNodesArray = findNodesByIdKey(paramKey, topKey.longValue());
            if (initNodesArray == null)
                return null;
            for (ObjectTreeNode topNode : (Collection<ObjectTreeNode>)initNodesArray) {
                if (keys.size() == 1)
                    objArray.add(topNode.getObject());
                else {
                    boolean nullKey = false;
                    ObjectTreeNode node = topNode;
                    int pos;
                    for (pos = 1; pos < keys.size(); pos++) {
                        Object key = keys.elementAt(pos);
                        // A null id stops the id walk and acts as a wildcard: collectPath then
                        // gathers everything from this level to the path's end. E.g. ids [10, 20,
                        // null] with path [A, b, c] follows b to id 20, then returns all objects
                        // under c.
                        if (key == null) {
                            nullKey = true;
                            break;
                        }
                        Collection referenceNodes = node.getReference((String) pathKeyNames.elementAt(pos));
                        long keyValue = ((Long)key).longValue();
                        boolean found = false;
                        if (referenceNodes != null)
                            for (Iterator it = referenceNodes.iterator(); it.hasNext(); ) {
                                ObjectTreeNode point = (ObjectTreeNode)it.next();
                                if (point.getObject().getId() == keyValue) {
                                    node = point;
                                    found = true;
                                    break;
                                }
                            }
                        if (!found)
                            return null;
                    }
                    if (nullKey)
                        collectPath(node, pathKeyNames, pos, objArray, false);
                    else
                        objArray.add(node.getObject());
                }
            }
        } else { // by Id
            // With a single id the path is ignored, and only roots with a matching id are
            // returned, whose name is the key's object name or, when that is a Vector, any of its
            // names.
            Object forKeyName = paramKey.getObjectName();

            if (forKeyName == null)
                return null;

            if (forKeyName instanceof String) {
                ObjectTreeNode node = findNodeByNameAndId((String) forKeyName, id.longValue());
                if (node == null)
                    return null;
                objArray.add(node.getObject());
            } else if (forKeyName instanceof Vector) {
                for (String keyName : (Vector<String>)forKeyName) {
                    ObjectTreeNode node = findNodeByNameAndId(keyName, id.longValue());
                    if (node != null)
                        objArray.add(node.getObject());
		    }
            }
        }
        return objArray;
    }

    /**
     * Applies to every root; on each branch the recursion stops at the first node that matches
     * both name and id.
     */
    public void removeReferences(String objName, long objId, String fieldName) {
        for (ObjectTreeNode node : (TreeSet<ObjectTreeNode>)nodes)
            removeReferencesFrom(node, objName, objId, fieldName);
    }

    /**
     * Removes only the first root holding this exact instance; nested references are not searched.
     */
    public boolean removeObject(IObject obj) {
        for (Iterator it = nodes.iterator(); it.hasNext(); )
            if (((ObjectTreeNode) it.next()).getObject() == obj) {
                it.remove();
                return true;
            }
        return false;
    }

    public boolean removeNodesByInfo(String objName, long objId, int type, String referrerName, long referrerId, String listAttribute) {
        boolean removed = false;
        // Removal goes through the iterator so the loop can continue, because removing via nodes
        // directly during iteration would throw ConcurrentModificationException; all matching
        // roots are removed, not just the first.
        for (Iterator it = nodes.iterator(); it.hasNext(); ) {
            ObjectTreeNode treeNode = (ObjectTreeNode)it.next();
            IObject object = treeNode.getObject();
            if (object.getName().equals(objName) && object.getId() == objId)
                if (treeNode.getContextInfo().isCompatible(type, referrerName, referrerId, listAttribute)) {
                    it.remove();
                    removed = true;
                }
        }
        return removed;
    }

    public boolean removeObjectById(String objName, long objId) {
        boolean removed = false;
        for (Iterator it = nodes.iterator(); it.hasNext(); ) {
            IObject object = ((ObjectTreeNode) it.next()).getObject();
            // An objId of -1 matches any id, removing every root with that name.
            if (object.getName().equals(objName) && (objId == -1 || object.getId() == objId))
                 {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    // Private methods
    private void removeReferencesFrom(ObjectTreeNode node, String objName, long objId, String fieldName){
        IObject object = node.getObject();

        // A matching node has its references under fieldName dropped and its children are not
        // visited; otherwise every reference list is searched recursively.
        if (object.getName().equals(objName) && object.getId() == objId)
            node.removeReferences(fieldName);
        else
            for (Iterator it = node.getReferences().values().iterator(); it.hasNext(); )
                for (ObjectTreeNode refNode : (Collection<ObjectTreeNode>)it.next())
                    removeReferencesFrom(refNode, objName, objId, fieldName);
    }

    /**
     * Follows the reference named at pos and recurses to the last path name. A missing reference
     * at any level adds nothing for that branch. collectNodes selects whether nodes or their objects
     * are collected.
     */
    private void collectPath(ObjectTreeNode node, Vector pathNames, int pos, Collection objArray, boolean collectNodes) {
        Collection references = node.getReference((String)pathNames.get(pos));
        if (references == null)
            return;
        // At the last path name the referenced nodes are collected; before it each branch recurses
        // one level deeper, so the result is the union over all branches.
        if (pos == pathNames.size()-1) {
            for (ObjectTreeNode refNode : (Collection<ObjectTreeNode>)references) {
                if (collectNodes)
                    objArray.add(refNode);
                else
                    objArray.add(refNode.getObject());
            }
        } else
            for (ObjectTreeNode refNode : (Collection<ObjectTreeNode>)references)
                collectPath(refNode, pathNames, pos + 1, objArray, collectNodes);
    }

    /**
     * A String object name is searched directly; otherwise it is treated as a Vector of names and
     * the matches for each are concatenated, so a name listed twice yields its nodes twice.
     */
    private Collection findNodesForKey(ObjectFactParamKey paramKey, int type, String referrerName, long referrerId, String listAttribute) {
        Object forKeyName = paramKey.getObjectName();

        if (forKeyName instanceof String)
            return findNodesByNameAndInfo((String) forKeyName, type, referrerName, referrerId, listAttribute);
        else {
            Vector objArray = new Vector();
            for (String objName : (Vector<String>)forKeyName) {
                Collection objNodes = findNodesByNameAndInfo(objName, type, referrerName, referrerId, listAttribute);
                if (objNodes != null)
                    objArray.addAll(objNodes);
            }
            return objArray;
        }
    }

    private Collection findNodesByIdKey(ObjectFactParamKey paramKey, long objId) {
        Vector objNodes = new Vector();
        Object forKeyName = paramKey.getObjectName();
        if (forKeyName instanceof String) {
            ObjectTreeNode node = findNodeByNameAndId((String)forKeyName, objId);
            if (node != null)
                objNodes.add(node);
        } else
            for (String name : (Vector<String>)forKeyName) {
                ObjectTreeNode node = findNodeByNameAndId(name, objId);
                if (node != null)
                    objNodes.add(node);
            }
        // Returns null rather than an empty Vector when nothing matches, and its callers test for
        // that null.
        return objNodes.size() == 0 ? null : objNodes;
    }

    /**
     * Returns the first root in set order whose name and id both match; references are not
     * searched.
     */
    private ObjectTreeNode findNodeByNameAndId(String keyName, long id) {
        for (ObjectTreeNode node : (TreeSet<ObjectTreeNode>)nodes) {
            IObject obj = node.getObject();
            if (obj.getName().equals(keyName) && obj.getId() == id)
                return node;
        }
        return null;
    }

    /**
     * Checks the node itself before its references, so a match at a shallower level wins over a
     * deeper one.
     */
    private IObject findEntityObject(ObjectTreeNode objNode, EntityIdAndName entityIdName) {
        IObject refObj = objNode.getObject();
        if (refObj.getName().equals(entityIdName.m_name) && refObj.getId() == entityIdName.m_id.longValue())
            return refObj;
        for (Iterator it = objNode.getReferences().values().iterator(); it.hasNext(); )
            for (ObjectTreeNode node : (Collection<ObjectTreeNode>)it.next()) {
                IObject entityObject = findEntityObject(node, entityIdName);
                if (entityObject != null)
                    return entityObject;
            }
        return null;
    }
}
