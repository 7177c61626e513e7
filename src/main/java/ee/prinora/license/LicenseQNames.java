/*
 * Qualified names for license nodes in the repository: a node type, an aspect and three
 * properties, each built from the same model URI.
 */
package ee.prinora.license;

import org.alfresco.service.namespace.QName;

/**
 * Qualified name constants for license-related content types
 */
public class LicenseQNames 
{
    public static final String LICENSE_MODEL_URI = "http://www.prinora.ee/model/license/1.0";
    public static final String LICENSE_MODEL_PREFIX = "lnslicense";
    
    // Content type for license information
    public static final QName TYPE_LICENSE_INFO = QName.createQName(LICENSE_MODEL_URI, "licenseInfo");
    
    // Aspect for license data
    public static final QName ASPECT_LICENSE_DATA = QName.createQName(LICENSE_MODEL_URI, "licenseData");
    
    // Properties
    public static final QName PROP_LICENSE_MODULE_ID = QName.createQName(LICENSE_MODEL_URI, "licenseModuleId");
    /**
     * Written together with the fingerprint property when a key is activated, on the node found by
     * its module id.
     */
    public static final QName PROP_LICENSE_KEY = QName.createQName(LICENSE_MODEL_URI, "licenseKey");
    public static final QName PROP_LICENSE_SERVER_FINGERPRINT = QName.createQName(LICENSE_MODEL_URI, "licenseServerFingerprint");
}
