/*
 * Wraps LicensePKCS for callers. Each verifyLicense call clears the held Properties and then fills
 * it from the given stream only if the license signature verifies. The result is read through
 * getCustomerProp, so an empty Properties after the call means verification failed.
 */
package cfca.sadk.util.license;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 许可证解析工具
 */
public class LicenseUtil
{

  private Properties customerProp = new Properties();

  /**
   * Returns the same live Properties object each time, so a later verifyLicense changes what
   * earlier callers hold.
   */
  public Properties getCustomerProp()
  {
    return customerProp;
  }

  public void verifyLicense(InputStream in) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
          BadPaddingException, CertificateException, SignatureException, IOException
  {
    this.initLicenseParser(in);
  }

  private void initLicenseParser(InputStream in) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
          BadPaddingException, CertificateException, SignatureException, IOException
  {
    // Clearing first keeps properties from a previous license from surviving a failed
    // verification.
    this.reset();
    LicensePKCS.loadLicenseFromInputStream(customerProp, in);
  }

  private void reset()
  {
    customerProp.clear();
  }
}
