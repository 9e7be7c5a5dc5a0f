/*
 * Checks the shared JCrypto instance when no device is set up. Initializing, opening a session and
 * the main entry points of three tools all throw PKIException, and each test pins the expected
 * error code. Finalizing an uninitialized hardware device still returns true.
 */
package cfca.util.cipher.lib;

import static org.junit.jupiter.api.Assertions.*;

import cfca.sm2rsa.common.PKIException;
import cfca.test.RSTest;
import cfca.test.TestTianWei;
import cfca.util.P10RequestUtil;
import org.junit.jupiter.api.Test;

/** No licence file ships, so every device stays uninitialized. */
class JCryptoTest {
    /**
     * The object from getInstance, shared by every test in this class.
     */
    static final JCrypto J = JCrypto.getInstance();

    @Test
    void initializeRefusesWithoutLicence() {
        assertEquals("850007", assertThrows(PKIException.class, () -> J.initialize(JCrypto.JSOFT_LIB, null)).getErrCode());
    }

    @Test
    void uninitializedDevice() throws Exception {
        assertEquals("850002", assertThrows(PKIException.class, () -> J.openSession(JCrypto.JSOFT_LIB)).getErrCode());
        assertTrue(J.finalize(JCrypto.JHARD_LIB, null));
    }

    @Test
    void mainClassesStopAtTheLicence() {
        assertEquals("850007", assertThrows(PKIException.class, () -> RSTest.main(new String[0])).getErrCode());
        assertEquals("850007", assertThrows(PKIException.class, () -> TestTianWei.main(new String[0])).getErrCode());
        assertEquals("850007",
                assertThrows(PKIException.class, () -> P10RequestUtil.main(new String[0])).getErrCode());
    }
}
