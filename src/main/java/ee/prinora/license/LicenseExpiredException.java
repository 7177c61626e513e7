/*
 * Unchecked exception for a failed license check; as a NestedRuntimeException it needs no throws
 * clause and can wrap a lower-level cause.
 */
package ee.prinora.license;

import org.springframework.core.NestedRuntimeException;

/**
 * Exception thrown when license is invalid or expired
 */
public class LicenseExpiredException extends NestedRuntimeException 
{
    private static final long serialVersionUID = 1L;
    
    public LicenseExpiredException(String msg) 
    {
        super(msg);
    }
    
    public LicenseExpiredException(String msg, Throwable cause) 
    {
        super(msg, cause);
    }
}
