package cfca;
import cfca.x509.certificate.X509Cert;
import cfca.sm2rsa.common.*;
import java.security.KeyPair;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;
public class SmokeTest {
  @Test public void smoke() throws Exception {
    KeyPair ca = TestData.sm2Keys();
    X509Cert caCert = TestData.caCert("CN=CA,O=T,C=CN", ca);
    assertTrue(caCert.verify(ca.getPublic()));
    KeyPair u = TestData.sm2Keys();
    X509Cert c = TestData.cert("CN=u,O=T,C=CN", u.getPublic(), "CN=CA,O=T,C=CN", ca.getPrivate(), false, "ldap://127.0.0.1:389/CN=crl1,O=T?x");
    assertTrue(c.verify(ca.getPublic()));
    assertFalse(c.verify(u.getPublic()));
    System.out.println(c.getSubject()+" "+c.getIssuer()+" "+c.getStringSerialNumber()+" "+c.getSignatureAlgName()+" "+c.getCRLDistributionPoints());
    KeyPair r = TestData.rsaKeys();
    X509Cert rc = TestData.caCert("CN=R", r);
    assertTrue(rc.verify(rc.getPublicKey()));
    byte[] p7 = new cfca.util.SignatureUtil2().p7SignMessageAttach("SM3withSM2", "hi".getBytes(), u.getPrivate(), c, TestData.SESSION);
    cfca.util.SignatureUtil2 su = new cfca.util.SignatureUtil2();
    assertTrue(su.p7VerifyMessageAttach(p7, TestData.SESSION));
    byte[] sm2 = TestData.sm2File(c, (cfca.sm2.signature.SM2PrivateKey) u.getPrivate(), "pw");
    assertNotNull(cfca.util.KeyUtil.getPrivateKeyFromSM2(sm2, "pw"));
    assertThrows(PKIException.class, () -> cfca.util.KeyUtil.getPrivateKeyFromSM2(sm2, "bad"));
    byte[] ct = TestData.SESSION.encrypt(new Mechanism("SM2"), u.getPublic(), "abc".getBytes());
    assertEquals("abc", new String(TestData.SESSION.decrypt(new Mechanism("SM2"), u.getPrivate(), ct)));
  }
}
