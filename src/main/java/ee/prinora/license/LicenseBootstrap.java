/*
 * Spring bean whose only startup action is logging that license data will be created on first
 * access; it creates no repository nodes itself.
 */
package ee.prinora.license;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Bootstrap class for license data
 * Note: Node creation is not performed here
 */
public class LicenseBootstrap implements InitializingBean 
{
    private static final Log logger = LogFactory.getLog(LicenseBootstrap.class);
    private LicenseService licenseService;
    
    public void setLicenseService(LicenseService licenseService) 
    {
        this.licenseService = licenseService;
    }
    
    /**
     * Spring calls this once all setters, including setLicenseService, have run.
     */
    @Override
    public void afterPropertiesSet() throws Exception 
    {
        logger.info("License bootstrap initialized for XRechnung module. License data will be created on first access.");
    }
}
