/*
 * Stand-in for the content repository's API (not served by any reachable registry): only what
 * the module calls.
 */
package org.alfresco.service.cmr.repository;

/**
 * Thrown when a parent already holds a child of the same cm:name.
 */
public class DuplicateChildNodeNameException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public DuplicateChildNodeNameException(NodeRef parentRef, String name)
    {
        super("Duplicate child name not allowed: " + name + " under " + parentRef);
    }
}
