/*
 * Stand-in for the content repository's API (not served by any reachable registry): only what
 * the module calls.
 */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names a store, such as workspace://SpacesStore.
 */
public final class StoreRef implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final StoreRef STORE_REF_WORKSPACE_SPACESSTORE = new StoreRef("workspace", "SpacesStore");

    private final String protocol;
    private final String identifier;

    public StoreRef(String protocol, String identifier)
    {
        this.protocol = protocol;
        this.identifier = identifier;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StoreRef && toString().equals(other.toString());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(protocol, identifier);
    }

    @Override
    public String toString()
    {
        return protocol + "://" + identifier;
    }
}
