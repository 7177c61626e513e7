/*
 * Stand-in for the content repository: the service registry, handing out the in-memory node
 * service.
 */
package standin;

import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeService;

public class StandInServiceRegistry implements ServiceRegistry
{
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    @Override
    public NodeService getNodeService()
    {
        return nodeService;
    }
}
