/*
 * Wraps a file to be SM4-encrypted as an ASN.1 object. The constructor records the file, key and
 * algorithm and precomputes the padded ciphertext length. toASN1Primitive then encrypts the whole
 * file into memory and returns it as a DER OCTET STRING. cryptoUtil picks the route from the
 * mechanism name: SM4 with CBC uses either a native JNI path or the Java SM4Engine depending on
 * useJNIFlag, SM4 with ECB uses SM4Engine, and any other name is rejected.
 */
package cfca.sm2.envelope;

import cfca.asn1.parser.BigFileEncrypt;
import cfca.internal.tool.Mechanism_Inside;
import cfca.org.bouncycastle.asn1.ASN1Object;
import cfca.org.bouncycastle.asn1.ASN1Primitive;
import cfca.org.bouncycastle.asn1.DEROctetString;
import cfca.org.bouncycastle.crypto.BlockCipher;
import cfca.sm.algorithm.SM4Engine;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.PKIException;

import cryptokit.jni.JNISymAlg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

public class SM2EncryptedInputStream extends ASN1Object {
    private File f;

    private byte[] key;

    private Mechanism_Inside contentEncryptionAlg;

    private long length;

    private boolean useJNIFlag = false;

    public SM2EncryptedInputStream() {
    }

    /**
     * This only casts; any other object, including null, yields null rather than an exception.
     */
    public static SM2EncryptedInputStream getInstance(Object obj) {
        if (obj != null && (obj instanceof SM2EncryptedInputStream)) {
            return (SM2EncryptedInputStream) obj;
        } else {
            return null;
        }
    }

    public SM2EncryptedInputStream(boolean useJNIFlag, File f, byte[] key, Mechanism_Inside contentEncryptionAlg)
            throws PKIException {
        this.useJNIFlag = useJNIFlag;
        this.f = f;
        this.key = key;
        this.contentEncryptionAlg = contentEncryptionAlg;
        long srcLength = f.length();
        // An empty file is refused here, before any encryption is attempted.
        if (srcLength == 0) {
            throw new PKIException("source file is empty!");
        }
        // length after padding to the next 16-byte block
        long padd = srcLength & 15;
        // A whole extra block is added when the size is already a multiple of 16: 32 bytes becomes
        // 48, and 20 bytes becomes 32.
        length = srcLength + 16 - padd;
    }

    public ASN1Primitive toASN1Primitive() {
        // length only sets the buffer's starting capacity; ByteArrayOutputStream grows if more is
        // written.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) length);
        try {
            cryptoUtil(key, contentEncryptionAlg, out);
        } catch (Exception e) {
            // toASN1Primitive declares no checked exceptions, so failures are rethrown unchecked
            // with the original cause kept.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return new DEROctetString(out.toByteArray());
    }

    private void cryptoUtil(byte[] key, Mechanism_Inside mechanism, OutputStream out) throws Exception {
        BlockCipher cipher = null;
        // Matching is by substring of the mechanism type, so the name must contain both SM4 and
        // the mode, and CBC is tested before ECB.
        if (mechanism.getMechanismType().indexOf("SM4") != -1
                && mechanism.getMechanismType().indexOf("CBC") != -1) {
            // The CBC parameter supplies the IV passed to both the native and the Java paths.
            CBCParam param = (CBCParam) mechanism.getParam();
            if (useJNIFlag) {
                BigFileEncrypt.bigFileEncrypt_JNI(JNISymAlg.NID_ChinaSM4_CBC, key, param.getIv(), f, out);
            } else {
                cipher = new SM4Engine();
                BigFileEncrypt.bigFileBlockEncrypt(key, cipher, param, f, out);
            }
        } else if (mechanism.getMechanismType().indexOf("SM4") != -1
                && mechanism.getMechanismType().indexOf("ECB") != -1) {
            cipher = new SM4Engine();
            // ECB passes no parameter object, and useJNIFlag is not consulted on this path.
            BigFileEncrypt.bigFileBlockEncrypt(key, cipher, null, f, out);
        } else {
            throw new Exception("can not support this algorithm to encrypt:" + mechanism.getMechanismType());
        }
    }
}
