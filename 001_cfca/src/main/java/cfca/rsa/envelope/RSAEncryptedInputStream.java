/*
 * Encrypts a whole file into a DER OCTET STRING on demand, for an RSA enveloped-data message. The
 * constructor only records the file, key and mechanism and estimates the ciphertext size.
 * toASN1Primitive runs the encryption into memory through BigFileEncrypt each time it is called.
 * cryptoUtil picks the engine from the mechanism type and the JNI flag.
 */
package cfca.rsa.envelope;

import cfca.asn1.parser.BigFileEncrypt;
import cfca.internal.tool.Mechanism_Inside;
import cfca.org.bouncycastle.asn1.ASN1Object;
import cfca.org.bouncycastle.asn1.ASN1Primitive;
import cfca.org.bouncycastle.asn1.DEROctetString;
import cfca.org.bouncycastle.crypto.engines.DESedeEngine;
import cfca.org.bouncycastle.crypto.engines.RC4Engine;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.PKIException;

import cryptokit.jni.JNISymAlg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

/**
 * RSA文件数字信封中文件的密文（DESede/ECB、DESede/CBC或RC4），编码为OCTET STRING
 */
public class RSAEncryptedInputStream extends ASN1Object {
    private File f;

    private byte[] key;

    private Mechanism_Inside contentEncryptionAlg;

    /**
     * Expected ciphertext size, used only as the initial buffer capacity.
     */
    private long length;

    private boolean useJNIFlag = false;

    public RSAEncryptedInputStream(boolean useJNIFlag, File f, byte[] key, Mechanism_Inside contentEncryptionAlg)
            throws PKIException {
        this.useJNIFlag = useJNIFlag;
        this.f = f;
        this.key = key;
        this.contentEncryptionAlg = contentEncryptionAlg;
        long srcLength = f.length();
        if (srcLength == 0) {
            throw new PKIException("source file is empty!");
        }
        // DESede pads to the next 8-byte block, RC4 does not pad
        length = "RC4".equals(contentEncryptionAlg.getMechanismType()) ? srcLength : srcLength + 8 - (srcLength & 7);
    }

    public ASN1Primitive toASN1Primitive() {
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) length);
        try {
            cryptoUtil(key, contentEncryptionAlg, out);
        } catch (Exception e) {
            // toASN1Primitive cannot throw checked exceptions, so failures surface as an
            // IllegalStateException that carries the cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return new DEROctetString(out.toByteArray());
    }

    private void cryptoUtil(byte[] key, Mechanism_Inside mechanism, OutputStream out) throws Exception {
        String type = mechanism.getMechanismType();
        CBCParam param = (CBCParam) mechanism.getParam();
        if ("RC4".equals(type)) {
            if (useJNIFlag) {
                BigFileEncrypt.bigFileEncrypt_JNI(JNISymAlg.NID_rc4, key, null, f, out);
            } else {
                BigFileEncrypt.bigFileRC4Encrypt(new RC4Engine(), key, f, out);
            }
        } else if ("DESede/CBC/PKCS7Padding".equals(type) || "DESede/ECB/PKCS7Padding".equals(type)) {
            if (useJNIFlag) {
                // The mode follows whether a CBCParam is present, not the CBC or ECB in the type
                // name; the soft path makes the same choice from a null param.
                int nid = param == null ? JNISymAlg.NID_des_ede3_ecb : JNISymAlg.NID_des_ede3_cbc;
                BigFileEncrypt.bigFileEncrypt_JNI(nid, key, param == null ? null : param.getIv(), f, out);
            } else {
                BigFileEncrypt.bigFileBlockEncrypt(key, new DESedeEngine(), param, f, out);
            }
        } else {
            throw new Exception("can not support this algorithm to encrypt:" + type);
        }
    }
}
