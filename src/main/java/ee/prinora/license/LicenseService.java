package ee.prinora.license;

import java.io.Serializable;
import java.net.NetworkInterface;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.alfresco.model.ContentModel;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.DuplicateChildNodeNameException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * License validation service for Alfresco modules
 * Provides trial functionality and cryptographic license validation
 */
public class LicenseService 
{
    private static final Log logger = LogFactory.getLog(LicenseService.class);
    
    private static final int TRIAL_DAYS_CONSTANT = 7;
    private static final String LICENSE_FOLDER_NAME = "XRechnung-License-Data";
    /**
     * Status strings returned by getLicenseStatus. A missing key reports "trial", and a key whose
     * trial due date has not passed reports "licensed".
     */
    private static final String LICENSE_STATUS_TRIAL = "trial";
    private static final String LICENSE_STATUS_LICENSED = "licensed";
    private static final String LICENSE_STATUS_EXPIRED = "expired";
    private static final String LICENSE_STATUS_PERMANENT = "permanent";
    
    @Autowired
    private ServiceRegistry serviceRegistry;
    private NodeService nodeService;
    
    private String moduleId;
    private String publicKey;
    private String licenseKey;
    private String cachedServerFingerprint;
    
    /**
     * nodeService is assigned only here, so this setter must run before any repository access.
     */
    public void setServiceRegistry(ServiceRegistry serviceRegistry) 
    {
        this.serviceRegistry = serviceRegistry;
        this.nodeService = serviceRegistry.getNodeService();
    }
    
    public void setModuleId(String moduleId) 
    {
        this.moduleId = moduleId;
    }
    
    public void setPublicKey(String publicKey) 
    {
        this.publicKey = publicKey;
    }
    
    public void setLicenseKey(String licenseKey) 
    {
        this.licenseKey = licenseKey;
    }
    
    /**
     * Check if the license is valid (including trial)
     */
    public boolean isLicenseValid() 
    {
        // Read once so every check in this call sees the same key.
        String licenseKey = this.licenseKey;
        
        // No license key configured
        if (licenseKey == null || licenseKey.trim().isEmpty()) 
        {
            return false;
        }
        
        // CRITICAL: Validate the license key format and signature FIRST
        // This prevents users from just typing "PERMANENT" in the config
        if (!validateLicenseKey(licenseKey)) 
        {
            logger.error("Configured license key failed cryptographic validation - possible tampering for module: " + moduleId);
            return false;
        }
        
        // Check if it's a valid permanent license
        if (isPermanentLicenseKey(licenseKey)) 
        {
            // Reached only after the signature verified, so "-PERMANENT-" counts only inside a
            // signed key.
            return true;
        }
        
        // Check if it's a valid trial
        return isTrialValid(licenseKey);
    }
    
    /**
     * Get license status as string
     */
    public String getLicenseStatus() 
    {
        String licenseKey = this.licenseKey;
        
        // No license key configured
        if (licenseKey == null || licenseKey.trim().isEmpty()) 
        {
            // A missing or blank key reports trial, not expired.
            return LICENSE_STATUS_TRIAL;
        }
        
        // Check if it's a permanent license
        if (isPermanentLicenseKey(licenseKey)) 
        {
            return LICENSE_STATUS_PERMANENT;
        }
        
        // Check if it's a valid trial
        if (isTrialValid(licenseKey)) 
        {
            return LICENSE_STATUS_LICENSED;
        }
        
        // Trial has expired
        return LICENSE_STATUS_EXPIRED;
    }
    
    /**
     * Activate a license key
     */
    public boolean activateLicense(String key) 
    {
        // Nothing is stored unless the signature verifies. A stored key becomes this.licenseKey,
        // the key that isLicenseValid then checks.
        if (validateLicenseKey(key)) 
        {
            // Store the license key in the node
            NodeRef licenseNode = getOrCreateLicenseNode();
            String serverFingerprint = generateServerFingerprint();
            
            // setProperties replaces all properties, so the node's name and module id are carried over.
            Map<QName, Serializable> properties = new HashMap<>(nodeService.getProperties(licenseNode));
            properties.put(LicenseQNames.PROP_LICENSE_KEY, key);
            // Storing the fingerprint with the key ties this activation record to the current
            // host.
            properties.put(LicenseQNames.PROP_LICENSE_SERVER_FINGERPRINT, serverFingerprint);
            
            nodeService.setProperties(licenseNode, properties);
            this.licenseKey = key;
            
            // substring(0, 8) cannot overflow: the fingerprint is 64 hex characters, or 20
            // characters in the last-resort case.
            logger.info("License activated for module: " + moduleId + 
                       " on server: " + serverFingerprint.substring(0, 8) + "...");
            return true;
        }
        return false;
    }
    
    /**
     * Get the license node for this module
     */
    private NodeRef getLicenseNode() 
    {
        // Linear scan of the folder's children. The first licenseInfo node whose module id matches
        // wins; returns null when there is none.
        NodeRef licenseFolder = getOrCreateLicenseFolder();
        List<ChildAssociationRef> children = nodeService.getChildAssocs(licenseFolder);
        
        for (ChildAssociationRef child : children) 
        {
            NodeRef childNode = child.getChildRef();
            if (nodeService.getType(childNode).equals(LicenseQNames.TYPE_LICENSE_INFO)) 
            {
                String moduleIdProp = (String) nodeService.getProperty(childNode, LicenseQNames.PROP_LICENSE_MODULE_ID);
                // moduleId must be set, or this throws once a licenseInfo child exists.
                if (moduleId.equals(moduleIdProp)) 
                {
                    return childNode;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Get or create the license node for this module
     */
    private NodeRef getOrCreateLicenseNode() 
    {
        // First try to get existing node
        NodeRef existing = getLicenseNode();
        if (existing != null) 
        {
            return existing;
        }
        
        // Create new node
        NodeRef licenseFolder = getOrCreateLicenseFolder();
        
        Map<QName, Serializable> properties = new HashMap<>();
        // The node name and the association name are both "<moduleId>-license", e.g. module "abc"
        // gives "abc-license".
        properties.put(ContentModel.PROP_NAME, moduleId + "-license");
        properties.put(LicenseQNames.PROP_LICENSE_MODULE_ID, moduleId);
        
        ChildAssociationRef childAssoc = nodeService.createNode(
            licenseFolder,
            ContentModel.ASSOC_CONTAINS,
            QName.createQName(ContentModel.PROP_NAME.getNamespaceURI(), moduleId + "-license"),
            LicenseQNames.TYPE_LICENSE_INFO,
            properties
        );
        
        logger.info("Created license node for module: " + moduleId);
        return childAssoc.getChildRef();
    }
    
    /**
     * Get or create the license storage folder
     */
    private synchronized NodeRef getOrCreateLicenseFolder() 
    {
        // synchronized serialises callers on this instance only. Another process can still race,
        // which the DuplicateChildNodeNameException handler covers.
        NodeRef dataDictionary = getDataDictionary();
        
        // Check if our license folder already exists
        List<ChildAssociationRef> children = nodeService.getChildAssocs(dataDictionary);
        for (ChildAssociationRef child : children) 
        {
            String name = (String) nodeService.getProperty(child.getChildRef(), ContentModel.PROP_NAME);
            // Matched by cm:name, not by association QName.
            if (LICENSE_FOLDER_NAME.equals(name)) 
            {
                return child.getChildRef();
            }
        }
        
        // Create the license folder
        Map<QName, Serializable> properties = new HashMap<>();
        properties.put(ContentModel.PROP_NAME, LICENSE_FOLDER_NAME);
        
        try {
            // A concurrent creator makes this throw DuplicateChildNodeNameException; the handler
            // then scans the children again.
            ChildAssociationRef childAssoc = nodeService.createNode(
                dataDictionary,
                ContentModel.ASSOC_CONTAINS,
                QName.createQName(ContentModel.PROP_NAME.getNamespaceURI(), LICENSE_FOLDER_NAME),
                ContentModel.TYPE_FOLDER,
                properties
            );
            
            return childAssoc.getChildRef();
        } catch (DuplicateChildNodeNameException e) {
            // The folder was created concurrently, find it again
            logger.info("License folder was created by another process, finding existing folder");
            children = nodeService.getChildAssocs(dataDictionary);
            for (ChildAssociationRef child : children) 
            {
                String name = (String) nodeService.getProperty(child.getChildRef(), ContentModel.PROP_NAME);
                if (LICENSE_FOLDER_NAME.equals(name)) 
                {
                    return child.getChildRef();
                }
            }
            // Reached only if a duplicate was reported but the folder is still not visible.
            throw new RuntimeException("Could not find or create license folder", e);
        }
    }
    
    /**
     * Find the Data Dictionary folder
     */
    private NodeRef getDataDictionary() 
    {
        // Navigate from the store root to Company Home, then to the Data Dictionary
        try {
            // Path is workspace root, then company_home (via ASSOC_CHILDREN), then dictionary (via
            // ASSOC_CONTAINS). The first match is taken at each step.
            NodeRef rootNode = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
            
            List<ChildAssociationRef> companyHomeAssocs = nodeService.getChildAssocs(rootNode, 
                ContentModel.ASSOC_CHILDREN, 
                QName.createQName("{http://www.alfresco.org/model/application/1.0}company_home"));
            
            if (companyHomeAssocs.isEmpty()) {
                throw new RuntimeException("Company Home not found");
            }
            
            NodeRef companyHome = companyHomeAssocs.get(0).getChildRef();
            List<ChildAssociationRef> dataDictAssocs = nodeService.getChildAssocs(companyHome,
                ContentModel.ASSOC_CONTAINS,
                QName.createQName("{http://www.alfresco.org/model/application/1.0}dictionary"));
            
            if (dataDictAssocs.isEmpty()) {
                throw new RuntimeException("Data Dictionary not found under Company Home");
            }
            
            return dataDictAssocs.get(0).getChildRef();
            
        } catch (Exception e) {
            // Also wraps the "not found" exceptions thrown above, so every failure surfaces as
            // "Data Dictionary not found" with the original as cause.
            logger.error("Failed to locate Data Dictionary", e);
            throw new RuntimeException("Data Dictionary not found", e);
        }
    }
    
    /**
     * Generate a server fingerprint for license validation
     * This is used to bind licenses to specific server installations
     */
    private String generateServerFingerprint() 
    {
        // Cached per instance for its lifetime, so interface or path changes after the first call
        // are not seen until a new instance is created.
        if (cachedServerFingerprint != null) 
        {
            return cachedServerFingerprint;
        }
        
        // Generate fingerprint and cache it for this service instance
        cachedServerFingerprint = generateServerFingerprintInternal();
        return cachedServerFingerprint;
    }
    
    /**
     * Internal method to generate server fingerprint
     */
    private String generateServerFingerprintInternal() 
    {
        try 
        {
            StringBuilder fingerprint = new StringBuilder();
            
            // Use MAC address of the first non-loopback interface that is up
            try 
            {
                // Iteration order is left to the platform, so a different order or an interface
                // going up or down can change which MAC is used.
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) 
                {
                    NetworkInterface ni = interfaces.nextElement();
                    if (!ni.isLoopback() && ni.isUp()) 
                    {
                        byte[] mac = ni.getHardwareAddress();
                        // Interfaces without a hardware address are skipped. If none has one, no
                        // MAC segment is appended at all. "MAC:unknown|" is added only when
                        // enumeration throws, including when it returns null.
                        if (mac != null) 
                        {
                            StringBuilder macStr = new StringBuilder();
                            for (byte b : mac) 
                            {
                                macStr.append(String.format("%02x", b));
                            }
                            fingerprint.append("MAC:").append(macStr).append("|");
                            break;
                        }
                    }
                }
            } 
            catch (Exception e) 
            {
                // MAC address not available
                fingerprint.append("MAC:unknown|");
            }
            
            // Add Alfresco installation path as additional entropy
            String installPath = System.getProperty("alfresco.home", 
                                                   System.getProperty("user.dir", "unknown"));
            // Uses alfresco.home, else user.dir, else "unknown". Example input:
            // "MAC:001a2b3c4d5e|PATH:/opt/alfresco".
            fingerprint.append("PATH:").append(installPath);
            
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 gives 32 bytes, printed as 64 lowercase hex characters.
            byte[] hash = digest.digest(fingerprint.toString().getBytes("UTF-8"));
            
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) 
            {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } 
        catch (Exception e) 
        {
            logger.error("Failed to generate server fingerprint", e);
            try 
            {
                // Hashes the system property "hostname", or the literal "fallback", so this result
                // is also 64 hex characters.
                String hostname = System.getProperty("hostname", "fallback");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(hostname.getBytes("UTF-8"));
                
                StringBuilder hexString = new StringBuilder();
                for (byte b : hash) 
                {
                    hexString.append(String.format("%02x", b));
                }
                return hexString.toString();
            } 
            catch (Exception ex) 
            {
                logger.error("Fallback fingerprint generation failed", ex);
                // A fixed 20-character value, identical on every host that reaches this point.
                return "fallback-fingerprint";
            }
        }
    }
    
    /**
     * Check if the trial is still valid
     */
    private boolean isTrialValid(String trialKey)  
    {
        if (trialKey == null) 
        {
            return false;
        }
                
        // Try to extract and parse due date from key
        Date trialDueDate = extractTrialDueDateFromKey(trialKey);
        if (trialDueDate != null) 
        {
            // Compare current time with the start of the due date
            Instant now = Instant.now();
            Instant due = trialDueDate.toInstant();
            // Valid up to and including the due instant. yyyyMMdd parses to midnight in the
            // server's default time zone, so the cutoff depends on that zone.
            return !now.isAfter(due);
        }
        
        // No trial due date found - trial is not valid
        return false;
    }
    
    
    /**
     * Check if the provided key is a valid permanent license
     */
    private boolean isPermanentLicenseKey(String key)  
    {
        // Plain substring test on the key text; the signature is not checked here.
        return key != null && key.contains("-PERMANENT-");
    }
    
    /**
     * Validate a license key using cryptographic signature
     */
    private boolean validateLicenseKey(String key)  
    {
        // Expected format is "XRECHNUNG-<data>-<signature>". The signed bytes are everything
        // between the prefix and the last dash.
        if (key == null || !key.startsWith("XRECHNUNG-")) 
        {
            return false;
        }
        
        if (publicKey == null || publicKey.trim().isEmpty()) 
        {
            logger.warn("Public key not configured - cannot validate license key for module: " + moduleId);
            return false;
        }
        
        try 
        {
            // Find the last dash to separate the signature
            int lastDashIndex = key.lastIndexOf('-');
            // The prefix itself contains a dash, so this is never -1. A key with no dash after the
            // prefix makes the substring below throw, which is caught and returns false.
            if (lastDashIndex == -1) 
            {
                return false;
            }
            
            // Standard Base64 has no '-', so the last dash reliably separates the signature.
            String signatureBase64 = key.substring(lastDashIndex + 1);
            String licenseData = key.substring("XRECHNUNG-".length(), lastDashIndex);
            
            // Reconstruct the public key
            byte[] publicKeyBytes = Base64.getDecoder().decode(publicKey);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(keySpec);
            
            // Verify the signature using RSA
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(pubKey);
            // Uses the platform default charset, so the signer must encode the data the same way.
            signature.update(licenseData.getBytes());
            
            byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64);
            return signature.verify(signatureBytes);
        } 
        catch (Exception e) 
        {
            // Any failure, such as bad Base64, a wrong key type or malformed input, yields false
            // rather than an exception.
            logger.warn("License key validation failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Extract trial due date from trial license key by decrypting RSA-encrypted data
     * The encrypted due date is the key part following "TRIAL" and is decrypted with the public key
     */
    private Date extractTrialDueDateFromKey(String trialKey) 
    {
        // This quick test needs "-TRIAL-" anywhere in the key. The loop below additionally needs a
        // part exactly equal to "TRIAL" that is followed by another part.
        if (trialKey == null || !trialKey.contains("-TRIAL-")) 
        {
            return null;
        }
        
        if (publicKey == null || publicKey.trim().isEmpty()) 
        {
            logger.warn("Public key not configured - cannot decrypt trial due date for module: " + moduleId);
            return null;
        }
        
        try 
        {
            // Reconstruct the public key
            byte[] publicKeyBytes = Base64.getDecoder().decode(publicKey);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(keySpec);
            
            // Remove prefix and signature to get the core data part
            String keyWithoutPrefix = trialKey.substring("XRECHNUNG-".length());
            int lastDashIndex = keyWithoutPrefix.lastIndexOf('-');
            if (lastDashIndex == -1) 
            {
                return null;
            }
            
            // E.g. "XRECHNUNG-A-TRIAL-ENC-SIG" gives parts ["A", "TRIAL", "ENC"], with "ENC" as
            // the encrypted due date.
            String keyWithoutSignature = keyWithoutPrefix.substring(0, lastDashIndex);
            
            // Split the key into components
            String[] parts = keyWithoutSignature.split("-");
            
            // Find the RSA encrypted due date part
            for (int i = 0; i < parts.length; i++) 
            {
                if ("TRIAL".equals(parts[i]) && i + 1 < parts.length) 
                {
                    // The next part should be the RSA-encrypted due date
                    String encryptedDueDate = parts[i + 1];
                    
                    // Decrypt the due date using RSA
                    Cipher cipher = Cipher.getInstance("RSA");
                    // The default "RSA" transformation is used, so its padding must match what the
                    // key issuer used.
                    cipher.init(Cipher.DECRYPT_MODE, pubKey);
                    byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedDueDate));
                    String decrypted = new String(decryptedBytes, "UTF-8");
                    
                    // The due date follows the last dash, or is the whole decrypted string
                    int lastDash = decrypted.lastIndexOf('-');
                    // E.g. "abc-yyyyMMdd" yields the eight characters after the dash. With no
                    // dash, or a trailing dash, the whole string is parsed.
                    String dueDateStr = lastDash >= 0 && lastDash + 1 < decrypted.length()
                            ? decrypted.substring(lastDash + 1) : decrypted;
                    
                    // Parse the due date in YYYYMMDD format
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    // SimpleDateFormat is lenient by default and ignores text after the parsed
                    // part. A ParseException is caught below and null is returned.
                    Date dueDate = sdf.parse(dueDateStr);
                    
                    return dueDate;
                }
            }
            
            return null;
        } 
        catch (Exception e) 
        {
            logger.warn("Failed to parse trial due date from license key: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Get the number of trial days remaining
     */
    public int getTrialDaysRemaining()  
    {
        // Returns 0 for a permanent key, -1 when no trial date can be decoded, and otherwise the
        // whole days remaining.
        String licenseKey = this.licenseKey;
        
        // Permanent license has no time limit
        if (licenseKey != null && isPermanentLicenseKey(licenseKey)) 
        {
            return 0; // 0 indicates no trial limit for permanent license
        }
        
        // Check if we have a trial license key
        if (licenseKey != null)
        {
            Date trialDueDate = extractTrialDueDateFromKey(licenseKey);
            if (trialDueDate != null) 
            {
                // DAYS.between truncates to whole 24-hour periods, and +1 counts the partial day.
                // E.g. 36 hours left gives 1 + 1 = 2. Math.max keeps the result non-negative after
                // the due date.
                long daysUntilDue = ChronoUnit.DAYS.between(Instant.now(), trialDueDate.toInstant());
                return Math.max(0, (int) daysUntilDue + 1);
            }
        }
        
        // No configured trial
        return -1;
    }
}
