/*
 * Implements Session by dispatching on the mechanism type string. SM3withSM2 signing, SM2
 * encryption and SM4 go to the library's SM utilities. RSA signing, RSA encryption and RSA key
 * generation go through JCA, using the provider field when it is set. Every public operation first
 * calls checkMechanism, a hook that subclasses override to refuse types. Stream variants read the
 * whole input into memory and delegate to the byte-array variants. Failures become PKIException
 * with an operation code, while a PKIException raised inside is rethrown unchanged so its code
 * survives.
 */
package cfca.util.cipher.lib;

import cfca.org.bouncycastle.asn1.DERNull;
import cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.org.bouncycastle.asn1.x509.DigestInfo;
import cfca.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import cfca.org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import cfca.rsa.envelope.RSASymmetricCryptoUtil;
import cfca.sm.algorithm.SM2;
import cfca.sm.algorithm.SM3Digest;
import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2.signature.SM2SignUtil;
import cfca.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import cfca.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;
import cfca.system.SecurityContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 软件算法库会话：SM2/SM3/SM4由本库实现，RSA由JCA实现
 */
public class BCSoftLib implements Session {

    /** JCA提供者，null为系统默认 */
    protected Provider provider;

    /** 对称加解密是否经由JNI层 */
    protected boolean useJNI = false;

    public BCSoftLib() {
    }

    /**
     * 检查该会话是否支持此机制，不支持时抛出异常
     */
    protected void checkMechanism(String type) throws PKIException {
    }

    /**
     * For SM3withSM2, when SecurityContext.getUseZValue() is true the message goes to
     * SM2SignUtil.sign with null as its second argument; otherwise it is hashed with plain SM3 and
     * signed as a hash, so the two settings sign different inputs. Any other type is mapped by
     * rsaSignName, e.g. "SHA256withRSAEncryption" becomes "SHA256withRSA", and an unknown type
     * throws 850100 there.
     */
    public byte[] sign(Mechanism mech, PrivateKey key, byte[] plainText) throws PKIException {
        String type = mech.getMechanismType();
        checkMechanism(type);
        try {
            if ("SM3withSM2".equals(type)) {
                if (SecurityContext.getUseZValue()) {
                    return SM2SignUtil.sign(plainText, null, key);
                }
                return SM2SignUtil.signByHash(sm3(plainText), key);
            }
            Signature signature = signature(rsaSignName(type));
            signature.initSign(key);
            signature.update(plainText);
            return signature.sign();
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("850101", "签名失败 " + type, e);
        }
    }

    /**
     * The whole stream is held in memory before signing; the stream is not closed here.
     */
    public byte[] sign(Mechanism mech, PrivateKey key, InputStream plainText) throws PKIException {
        return sign(mech, key, readAll(plainText));
    }

    /**
     * The caller supplies the digest. For RSA it is wrapped in a DER DigestInfo and signed with
     * NONEwithRSA, which pads without hashing again. With a matching digest this gives the same
     * PKCS#1 v1.5 signature as the named algorithm over the original data. The hash length is not
     * checked.
     */
    public byte[] signByHash(Mechanism mech, PrivateKey key, byte[] hash) throws PKIException {
        String type = mech.getMechanismType();
        checkMechanism(type);
        try {
            if ("SM3withSM2".equals(type)) {
                return SM2SignUtil.signByHash(hash, key);
            }
            Signature signature = signature("NONEwithRSA");
            signature.initSign(key);
            signature.update(digestInfo(type, hash));
            return signature.sign();
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("850101", "签名失败 " + type, e);
        }
    }

    /**
     * Mirrors sign, so the Z-value setting at verification time must match the one used when
     * signing, or SM2 signatures will not verify.
     */
    public boolean verifySign(Mechanism mech, PublicKey key, byte[] plainText, byte[] signDataValue)
            throws PKIException {
        String type = mech.getMechanismType();
        checkMechanism(type);
        try {
            if ("SM3withSM2".equals(type)) {
                if (SecurityContext.getUseZValue()) {
                    return SM2SignUtil.verify(plainText, null, signDataValue, key);
                }
                return SM2SignUtil.verifyByHash(sm3(plainText), signDataValue, key);
            }
            Signature signature = signature(rsaSignName(type));
            signature.initVerify(key);
            signature.update(plainText);
            return signature.verify(signDataValue);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("850102", "验签失败 " + type, e);
        }
    }

    public boolean verifySign(Mechanism mech, PublicKey key, InputStream plainText, byte[] signDataValue)
            throws PKIException {
        return verifySign(mech, key, readAll(plainText), signDataValue);
    }

    /**
     * Unlike signByHash, NONEwithRSA is looked up here without the provider field, so the default
     * provider list serves it.
     */
    public boolean verifyByHash(Mechanism mech, PublicKey key, byte[] hash, byte[] signDataValue)
            throws PKIException {
        String type = mech.getMechanismType();
        checkMechanism(type);
        try {
            if ("SM3withSM2".equals(type)) {
                return SM2SignUtil.verifyByHash(hash, signDataValue, key);
            }
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initVerify(key);
            signature.update(digestInfo(type, hash));
            return signature.verify(signDataValue);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("850102", "验签失败 " + type, e);
        }
    }

    public byte[] encrypt(Mechanism mech, Key key, byte[] datas) throws PKIException {
        return crypt(true, mech, key, datas);
    }

    public byte[] decrypt(Mechanism mech, Key key, byte[] encrytedData) throws PKIException {
        return crypt(false, mech, key, encrytedData);
    }

    /**
     * The full result is written at once and then flushed; neither stream is closed.
     */
    public void encrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException {
        write(out, crypt(true, mechanism, key, readAll(in)));
    }

    public void decrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException {
        write(out, crypt(false, mechanism, key, readAll(in)));
    }

    /**
     * SM2 is matched exactly and the RSA transformation ignoring case. The "SM4/" and "DESede/"
     * prefixes carry the mode and padding inside the type. "DESede/" and "RC4" go through
     * symmetricCrypt so that subclasses can replace them.
     */
    private byte[] crypt(boolean encrypt, Mechanism mech, Key key, byte[] data) throws PKIException {
        String type = mech.getMechanismType();
        checkMechanism(type);
        try {
            if ("SM2".equals(type)) {
                return SM2SymmetricCryptoUtil.sm2Encrypt(encrypt, key, data);
            } else if ("RSA/ECB/PKCS1PADDING".equalsIgnoreCase(type)) {
                // With a null provider, JCA picks the first installed provider that offers this
                // transformation.
                Cipher cipher = provider == null ? Cipher.getInstance("RSA/ECB/PKCS1Padding")
                        : Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
                return cipher.doFinal(data);
            } else if (type.startsWith("SM4/")) {
                // The raw key bytes and the whole mechanism, including any parameter, are handed
                // to the SM4 utility.
                return SM2SymmetricCryptoUtil.cryptoUtil(useJNI, encrypt, key.getEncoded(), data, mech);
            } else if (type.startsWith("DESede/") || "RC4".equals(type)) {
                return symmetricCrypt(encrypt, mech, key, data);
            }
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("850103", (encrypt ? "加密失败 " : "解密失败 ") + type, e);
        }
        // Reached only when no branch above matched the type.
        throw new PKIException("850100", "不支持的机制:" + type);
    }

    /**
     * DESede及RC4加解密
     */
    protected byte[] symmetricCrypt(boolean encrypt, Mechanism mech, Key key, byte[] data) throws Exception {
        return RSASymmetricCryptoUtil.cryptoUtil(useJNI, encrypt, key.getEncoded(), data, mech);
    }

    /**
     * For SM2 the keyBits argument is ignored and the generator's fixed curve decides the size;
     * for RSA it sets the modulus length. Every exception, including a PKIException thrown inside
     * the try, is rewrapped as 850104.
     */
    public KeyPair generateKeyPair(Mechanism mech, int keyBits) throws PKIException {
        String type = mech.getMechanismType();
        checkMechanism(type);
        try {
            if ("SM2".equals(type)) {
                AsymmetricCipherKeyPair pair = new SM2().ecc_key_pair_generator.generateKeyPair();
                SM2PublicKey pubKey = new SM2PublicKey((ECPublicKeyParameters) pair.getPublic());
                SM2PrivateKey priKey = new SM2PrivateKey((ECPrivateKeyParameters) pair.getPrivate());
                // Ties the public key to the private key object before the pair is returned.
                priKey.setSM2PublicKey(pubKey);
                return new KeyPair(pubKey, priKey);
            } else if ("RSA".equals(type)) {
                KeyPairGenerator generator = provider == null ? KeyPairGenerator.getInstance("RSA")
                        : KeyPairGenerator.getInstance("RSA", provider);
                generator.initialize(keyBits);
                return generator.generateKeyPair();
            }
        } catch (Exception e) {
            throw new PKIException("850104", "产生密钥对失败 " + type, e);
        }
        throw new PKIException("850100", "不支持的机制:" + type);
    }

    /**
     * Only the bare names "SM4", "RC4" and "DESede" are accepted, so "SM4/CBC/..." is refused
     * here. SM4 and RC4 get 16 random bytes (128 bits); DESede gets 24 (three 8-byte DES keys).
     * The algorithm name of the SecretKeySpec is the type itself.
     */
    public Key generateKey(Mechanism mechanism) throws PKIException {
        String type = mechanism.getMechanismType();
        checkMechanism(type);
        int len;
        if ("SM4".equals(type) || "RC4".equals(type)) {
            len = 16;
        } else if ("DESede".equals(type)) {
            len = 24;
        } else {
            throw new PKIException("850100", "不支持的机制:" + type);
        }
        byte[] key = new byte[len];
        new SecureRandom().nextBytes(key);
        return new SecretKeySpec(key, type);
    }

    private Signature signature(String name) throws Exception {
        return provider == null ? Signature.getInstance(name) : Signature.getInstance(name, provider);
    }

    /**
     * Exactly four names are accepted. The 10-character "Encryption" suffix is cut off, e.g.
     * "SHA1withRSAEncryption" (21 chars) becomes "SHA1withRSA".
     */
    private static String rsaSignName(String type) throws PKIException {
        if ("SHA1withRSAEncryption".equals(type) || "SHA256withRSAEncryption".equals(type)
                || "SHA512withRSAEncryption".equals(type) || "MD5withRSAEncryption".equals(type)) {
            return type.substring(0, type.length() - "Encryption".length());
        }
        throw new PKIException("850100", "不支持的机制:" + type);
    }

    /**
     * RSA签名前将摘要封装为DigestInfo
     */
    private static byte[] digestInfo(String type, byte[] hash) throws Exception {
        // Validating through rsaSignName first means an unknown type throws before any encoding,
        // so the final else branch only ever sees MD5.
        String name = rsaSignName(type);
        AlgorithmIdentifier algId;
        if (name.startsWith("SHA1")) {
            // Each AlgorithmIdentifier carries DER NULL parameters, as in the PKCS#1 DigestInfo
            // encoding.
            algId = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE);
        } else if (name.startsWith("SHA256")) {
            algId = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
        } else if (name.startsWith("SHA512")) {
            algId = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512, DERNull.INSTANCE);
        } else {
            algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, DERNull.INSTANCE);
        }
        return new DigestInfo(algId, hash).getEncoded("DER");
    }

    /**
     * SM3 always yields 32 bytes, so the output buffer has that fixed size.
     */
    private static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        return hash;
    }

    private static byte[] readAll(InputStream in) throws PKIException {
        try {
            // readAllBytes reads until end of stream, so input whose available() count is low is
            // still read in full.
            return in.readAllBytes();
        } catch (Exception e) {
            throw new PKIException("850105", "读取数据失败", e);
        }
    }

    private static void write(OutputStream out, byte[] data) throws PKIException {
        try {
            out.write(data);
            out.flush();
        } catch (Exception e) {
            throw new PKIException("850106", "写入数据失败", e);
        }
    }
}
