package ee.prinora.license;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * License interceptor for XRechnung services
 * Validates license for service method calls
 */
public class LicenseInterceptor implements MethodInterceptor 
{
    private static final Log logger = LogFactory.getLog(LicenseInterceptor.class);
    
    private LicenseService licenseService;
    
    public void setLicenseService(LicenseService licenseService) 
    {
        this.licenseService = licenseService;
    }
    
    /**
     * Runs before every intercepted call. When no LicenseService is injected, the check is skipped
     * and the call always proceeds.
     */
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable 
    {
        // Check license validity before method execution
        if (licenseService != null && !licenseService.isLicenseValid()) 
        {
            String message = "License validation failed for module. Trial period may have expired or license key is invalid.";
            logger.error(message);
            // Thrown before invocation.proceed(), so the target method never runs when validation
            // fails.
            throw new LicenseExpiredException(message);
        }
        
        // License is valid or no license service configured, proceed with method invocation
        return invocation.proceed();
    }
}
