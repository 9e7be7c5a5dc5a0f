/*
 * Runs the inherited Session operations on a PKCS#11 device through the JDK's SunPKCS11 provider.
 * The constructor builds an inline configuration, registers the configured provider globally and
 * stores it in the inherited provider field, which the RSA paths then use. checkMechanism refuses
 * every type beginning with "SM", so the SM paths fail with 850100 before doing any work. DESede
 * and RC4 encryption and key generation are redone through JCA against the device provider.
 */
package cfca.util.cipher.lib;

import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;

import java.security.Key;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

/**
 * 硬件密码库会话：通过JDK的SunPKCS11提供者使用设备的PKCS#11动态库，设备不提供国密算法
 */
public class HardLib extends BCSoftLib {

    /**
     * Numbers each instance's provider name (HardLib1, HardLib2, ...), since Security.addProvider
     * does not install a second provider under a name that is already present.
     */
    private static int count = 0;

    /** 注册到系统中的提供者名称 */
    String providerName;

    public HardLib(String libraryPath) throws PKIException {
        try {
            // 私钥与对称密钥都不设CKA_PRIVATE，否则设备（如softhsm2）要求登录才能产生或使用
            String config = "--name=HardLib" + (++count) + "\nlibrary=" + libraryPath
                    + "\nattributes(*,CKO_PRIVATE_KEY,*) = {\n  CKA_PRIVATE = false\n}\n"
                    + "attributes(*,CKO_SECRET_KEY,*) = {\n  CKA_PRIVATE = false\n}\n";
            // The leading "--" makes configure read the string itself as the configuration rather
            // than as a file path.
            this.provider = Security.getProvider("SunPKCS11").configure(config);
            Security.addProvider(provider);
            this.providerName = provider.getName();
        } catch (Exception e) {
            throw new PKIException("850010", "加载硬件密码设备失败 " + libraryPath, e);
        }
    }

    protected void checkMechanism(String type) throws PKIException {
        // This is a prefix test, so "SM2", "SM3withSM2" and "SM4/..." are all refused.
        if (type.startsWith("SM")) {
            throw new PKIException("850100", "硬件设备不支持的机制:" + type);
        }
    }

    protected byte[] symmetricCrypt(boolean encrypt, Mechanism mech, Key key, byte[] data) throws Exception {
        String type = mech.getMechanismType();
        // RC4 is requested under its JCA name "ARCFOUR", and PKCS7 is renamed PKCS5, e.g.
        // "DESede/CBC/PKCS7Padding" becomes "DESede/CBC/PKCS5Padding".
        Cipher cipher = Cipher.getInstance("RC4".equals(type) ? "ARCFOUR" : type.replace("PKCS7", "PKCS5"), provider);
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        // An IV is passed only when the mechanism carries a CBCParam; otherwise the cipher is
        // initialised with the key alone.
        if (mech.getParam() instanceof CBCParam) {
            cipher.init(mode, key, new IvParameterSpec(((CBCParam) mech.getParam()).getIv()));
        } else {
            cipher.init(mode, key);
        }
        return cipher.doFinal(data);
    }

    public Key generateKey(Mechanism mechanism) throws PKIException {
        String type = mechanism.getMechanismType();
        checkMechanism(type);
        try {
            // The key is created by the device provider under the type name, with RC4 mapped to
            // "ARCFOUR" as in symmetricCrypt.
            return KeyGenerator.getInstance("RC4".equals(type) ? "ARCFOUR" : type, provider).generateKey();
        } catch (Exception e) {
            throw new PKIException("850104", "产生密钥失败 " + type, e);
        }
    }
}
