/*
 * Stand-in for the content repository's API (not served by any reachable registry): only what
 * the module calls.
 */
package org.alfresco.service.cmr.repository;

import org.alfresco.service.namespace.QName;

/**
 * A parent-child association: its type, its name and the child node.
 */
public class ChildAssociationRef
{
    private final QName typeQName;
    private final QName qName;
    private final NodeRef childRef;

    public ChildAssociationRef(QName typeQName, QName qName, NodeRef childRef)
    {
        this.typeQName = typeQName;
        this.qName = qName;
        this.childRef = childRef;
    }

    /**
     * Returns the association type.
     */
    public QName getTypeQName()
    {
        return typeQName;
    }

    /**
     * Returns the association name.
     */
    public QName getQName()
    {
        return qName;
    }

    /**
     * Returns the child node.
     */
    public NodeRef getChildRef()
    {
        return childRef;
    }
}
