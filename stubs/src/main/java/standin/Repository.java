/*
 * Stand-in for the content repository: the start. It loads the repository's context, which loads
 * the module from its module-context.xml as the repository does, then acts as a caller of the
 * module: prints the licence state, activates a key given as argument, and makes one call to a
 * stand-in service through the licenseInterceptor bean.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.alfresco.model.ContentModel;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import ee.prinora.license.LicenseExpiredException;
import ee.prinora.license.LicenseService;

public final class Repository
{
    private Repository()
    {
    }

    /**
     * Starts the repository's context and with it every module on the classpath.
     */
    public static ClassPathXmlApplicationContext start()
    {
        return new ClassPathXmlApplicationContext("standin/repository-context.xml");
    }

    /**
     * Returns a proxy of target whose calls pass through the licenseInterceptor bean.
     */
    @SuppressWarnings("unchecked")
    public static <T> T guard(ApplicationContext context, T target)
    {
        ProxyFactory factory = new ProxyFactory(target);
        factory.addAdvice(context.getBean("licenseInterceptor", MethodInterceptor.class));
        return (T) factory.getProxy();
    }

    /**
     * Returns the nodes in Data Dictionary / XRechnung-License-Data, none when the folder is missing.
     */
    public static List<NodeRef> licenseNodes(NodeService nodeService)
    {
        NodeRef folder = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        for (String name : new String[] {"Company Home", "Data Dictionary", "XRechnung-License-Data"})
        {
            NodeRef parent = folder;
            folder = null;
            for (ChildAssociationRef child : nodeService.getChildAssocs(parent))
            {
                if (name.equals(nodeService.getProperty(child.getChildRef(), ContentModel.PROP_NAME)))
                {
                    folder = child.getChildRef();
                }
            }
            if (folder == null)
            {
                return List.of();
            }
        }
        List<NodeRef> nodes = new ArrayList<>();
        nodeService.getChildAssocs(folder).forEach(child -> nodes.add(child.getChildRef()));
        return nodes;
    }

    /**
     * Starts the repository; with a key as argument, activates it first.
     */
    public static void main(String[] args)
    {
        try (ClassPathXmlApplicationContext context = start())
        {
            LicenseService licenseService = context.getBean("licenseService", LicenseService.class);
            printLicense(licenseService);
            System.out.println("trial days remaining: " + licenseService.getTrialDaysRemaining());
            if (args.length > 0)
            {
                System.out.println("activated: " + licenseService.activateLicense(args[0]));
                printLicense(licenseService);
                NodeService nodeService = context.getBean("ServiceRegistry", ServiceRegistry.class).getNodeService();
                for (NodeRef node : licenseNodes(nodeService))
                {
                    System.out.println("licence node: " + nodeService.getProperties(node));
                }
            }
            Supplier<String> service = guard(context, () -> "guarded service call ran");
            try
            {
                System.out.println(service.get());
            }
            catch (LicenseExpiredException e)
            {
                System.out.println("guarded service call refused: " + e.getMessage());
            }
        }
    }

    /**
     * Prints the licence status and validity.
     */
    private static void printLicense(LicenseService licenseService)
    {
        System.out.println("licence status: " + licenseService.getLicenseStatus());
        System.out.println("licence valid: " + licenseService.isLicenseValid());
    }
}
