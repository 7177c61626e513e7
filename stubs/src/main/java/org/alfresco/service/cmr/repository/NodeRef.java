/*
 * Stand-in for the content repository's API (not served by any reachable registry): only what
 * the module calls.
 */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names a node by its store and id.
 */
public final class NodeRef implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final StoreRef storeRef;
    private final String id;

    public NodeRef(StoreRef storeRef, String id)
    {
        this.storeRef = storeRef;
        this.id = id;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof NodeRef && toString().equals(other.toString());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(storeRef, id);
    }

    @Override
    public String toString()
    {
        return storeRef + "/" + id;
    }
}
