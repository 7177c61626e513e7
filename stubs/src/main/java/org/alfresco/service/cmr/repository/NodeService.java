/*
 * Stand-in for the content repository's API (not served by any reachable registry): only what
 * the module calls.
 */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.alfresco.service.namespace.QName;

/**
 * Reads and writes the repository's nodes.
 */
public interface NodeService
{
    /**
     * Returns the root node of a store.
     */
    NodeRef getRootNode(StoreRef storeRef);

    /**
     * Creates a node under a parent; throws DuplicateChildNodeNameException when the parent holds
     * a child of the same cm:name.
     */
    ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName,
                                   QName nodeTypeQName, Map<QName, Serializable> properties);

    /**
     * Returns all child associations of a node.
     */
    List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef);

    /**
     * Returns the child associations of a node with the given type and name.
     */
    List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef, QName typeQName, QName qname);

    /**
     * Returns the type of a node.
     */
    QName getType(NodeRef nodeRef);

    /**
     * Returns one property of a node, or null.
     */
    Serializable getProperty(NodeRef nodeRef, QName qname);

    /**
     * Returns all properties of a node.
     */
    Map<QName, Serializable> getProperties(NodeRef nodeRef);

    /**
     * Replaces all properties of a node.
     */
    void setProperties(NodeRef nodeRef, Map<QName, Serializable> properties);
}
