/*
 * Stand-in for the content repository's API (not served by any reachable registry): only what
 * the module calls.
 */
package org.alfresco.service;

import org.alfresco.service.cmr.repository.NodeService;

/**
 * Hands out the repository's services.
 */
public interface ServiceRegistry
{
    /**
     * Returns the node service.
     */
    NodeService getNodeService();
}
