/*
 * Tests the licence module end to end: each test starts a new Spring context with
 * Repository.start, takes the licenseService and nodeService beans from it, and closes it
 * afterwards. One RSA key pair, made once per run, signs every key the tests build; signedKey
 * builds the signed key, and trialKey also encrypts a due date with the private key before
 * signing. A key can only pass once trustTestKeys has given the service this run's public key. A
 * handler on the bootstrap logger copies its messages into a static list that every test shares.
 */
package ee.prinora.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import standin.InMemoryNodeService;
import standin.Repository;

/**
 * The module's jobs, run through the repository stand-in as the start joins the module. Keys are
 * signed with a key pair made in this run only.
 */
class LicenseModuleTest
{
    private static final Logger bootstrapLogger = Logger.getLogger(LicenseBootstrap.class.getName());
    private static final List<String> bootstrapLog = new ArrayList<>();
    private static KeyPair keyPair;

    private ClassPathXmlApplicationContext context;
    private LicenseService licenseService;
    private InMemoryNodeService nodeService;

    @BeforeAll
    static void makeKeyPairAndListen() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // With 2048 bits a signature is 256 bytes, which is 344 Base64 characters, and PKCS#1
        // padding can encrypt at most 245 bytes, far more than the 13-byte trial payload.
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        // Added in @BeforeAll, before any context is started in @BeforeEach, so messages from the
        // first bootstrap are caught too.
        bootstrapLogger.addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                bootstrapLog.add(record.getMessage());
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        });
    }

    @BeforeEach
    void start()
    {
        // A new context for each test means a key set or a node stored in one test cannot affect
        // another.
        context = Repository.start();
        licenseService = context.getBean("licenseService", LicenseService.class);
        nodeService = context.getBean("nodeService", InMemoryNodeService.class);
    }

    @AfterEach
    void stop()
    {
        context.close();
    }

    /**
     * Signs data as a key issuer does: XRECHNUNG-data-signature.
     */
    private static String signedKey(String data) throws Exception
    {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(data.getBytes());
        // For the data "CUST-PERMANENT" the key is "XRECHNUNG-CUST-PERMANENT-" followed by the
        // signature; standard Base64 has no '-', so the last hyphen always ends the data.
        return "XRECHNUNG-" + data + "-" + Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * A signed trial key whose due date is encrypted with the private key.
     */
    private static String trialKey(LocalDate due) throws Exception
    {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        // The ISO date loses its hyphens, so the plaintext is "CUST-" and eight digits, 13 ASCII
        // bytes.
        byte[] encrypted = cipher.doFinal(("CUST-" + due.toString().replace("-", "")).getBytes(StandardCharsets.UTF_8));
        // The signature covers the ciphertext too, so changing the encrypted date breaks
        // verification.
        return signedKey("CUST-TRIAL-" + Base64.getEncoder().encodeToString(encrypted));
    }

    /**
     * Sets this run's public key on the service.
     */
    private void trustTestKeys()
    {
        // getEncoded gives the X.509 encoding of the public key, sent as Base64.
        licenseService.setPublicKey(Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
    }

    @Test
    void moduleStartsAndRefusesOutOfTheBox()
    {
        assertTrue(bootstrapLog.stream().anyMatch(line -> line.startsWith("License bootstrap initialized")));
        assertEquals("trial", licenseService.getLicenseStatus());
        assertFalse(licenseService.isLicenseValid());
        assertEquals(-1, licenseService.getTrialDaysRemaining());
    }

    @Test
    void guardedCallRunsOnlyWithValidLicence() throws Exception
    {
        AtomicBoolean ran = new AtomicBoolean();
        // The proxy sends each get through the licenseInterceptor bean; the flag shows whether the
        // target was reached.
        Supplier<String> service = Repository.guard(context, () -> 
        {
            ran.set(true);
            return "ran";
        });
        assertThrows(LicenseExpiredException.class, service::get);
        assertFalse(ran.get());

        trustTestKeys();
        licenseService.setLicenseKey(signedKey("CUST-PERMANENT"));
        assertEquals("ran", service.get());
        assertTrue(ran.get());
    }

    @Test
    void acceptsSignedPermanentAndUnexpiredTrialKeys() throws Exception
    {
        trustTestKeys();
        licenseService.setLicenseKey(signedKey("CUST-PERMANENT"));
        assertTrue(licenseService.isLicenseValid());
        assertEquals("permanent", licenseService.getLicenseStatus());
        // A permanent key gives 0 remaining days, while a trial due 10 days ahead gives 10.
        assertEquals(0, licenseService.getTrialDaysRemaining());

        licenseService.setLicenseKey(trialKey(LocalDate.now().plusDays(10)));
        assertTrue(licenseService.isLicenseValid());
        assertEquals("licensed", licenseService.getLicenseStatus());
        assertEquals(10, licenseService.getTrialDaysRemaining());
    }

    @Test
    void refusesWrongPrefixTamperedExpiredAndUnverifiableKeys() throws Exception
    {
        // One correctly signed key is reused, and each following step changes a single thing about
        // it.
        String permanent = signedKey("CUST-PERMANENT");
        licenseService.setLicenseKey(permanent);
        assertFalse(licenseService.isLicenseValid(), "no public key");

        trustTestKeys();
        licenseService.setLicenseKey(permanent.replace("XRECHNUNG-", "XINVOICE-"));
        assertFalse(licenseService.isLicenseValid(), "wrong prefix");
        // Editing the signed data but keeping the old signature makes verification fail.
        licenseService.setLicenseKey(permanent.replace("CUST", "CUSX"));
        assertFalse(licenseService.isLicenseValid(), "tampered data");

        licenseService.setLicenseKey(trialKey(LocalDate.now().minusDays(1)));
        assertFalse(licenseService.isLicenseValid());
        assertEquals("expired", licenseService.getLicenseStatus());
        assertEquals(0, licenseService.getTrialDaysRemaining());

        licenseService.setLicenseKey(signedKey("CUST-TRIAL-notAnEncryptedDate"));
        assertFalse(licenseService.isLicenseValid());
        assertEquals(-1, licenseService.getTrialDaysRemaining());
    }

    @Test
    void activationStoresOneRecordAndTakesEffect() throws Exception
    {
        trustTestKeys();
        // A refused key stores nothing; licenseNodes is empty whether the folder is missing or has
        // no children.
        assertFalse(licenseService.activateLicense(signedKey("CUST-PERMANENT").replace("CUST", "CUSX")));
        assertTrue(Repository.licenseNodes(nodeService).isEmpty());

        String permanent = signedKey("CUST-PERMANENT");
        assertTrue(licenseService.activateLicense(permanent));
        assertTrue(licenseService.isLicenseValid());
        assertEquals("permanent", licenseService.getLicenseStatus());

        String trial = trialKey(LocalDate.now().plusDays(3));
        // A second activation replaces the first one rather than adding a record, so one node
        // remains and it holds the latest key.
        assertTrue(licenseService.activateLicense(trial));
        assertEquals("licensed", licenseService.getLicenseStatus());
        List<NodeRef> nodes = Repository.licenseNodes(nodeService);
        assertEquals(1, nodes.size());
        NodeRef node = nodes.get(0);
        assertEquals("xrechnung-license", nodeService.getProperty(node, ContentModel.PROP_NAME));
        assertEquals("xrechnung", nodeService.getProperty(node, LicenseQNames.PROP_LICENSE_MODULE_ID));
        assertEquals(trial, nodeService.getProperty(node, LicenseQNames.PROP_LICENSE_KEY));
        // The fingerprint is 64 lowercase hex digits, that is 32 bytes.
        assertTrue(((String) nodeService.getProperty(node, LicenseQNames.PROP_LICENSE_SERVER_FINGERPRINT)).matches("[0-9a-f]{64}"));
    }

    @Test
    void contentModelDeclaresEveryLicenseName() throws Exception
    {
        assertEquals(LicenseQNames.LICENSE_MODEL_URI, nodeService.getNamespaceURI(LicenseQNames.LICENSE_MODEL_PREFIX));
        // getFields returns only public fields; field.get(null) works because the QName constants
        // are static.
        for (Field field : LicenseQNames.class.getFields())
        {
            if (field.getType() == QName.class)
            {
                // The field name as message points to whichever constant no loaded content model
                // declares.
                assertTrue(nodeService.isDeclared((QName) field.get(null)), field.getName());
            }
        }
    }
}
