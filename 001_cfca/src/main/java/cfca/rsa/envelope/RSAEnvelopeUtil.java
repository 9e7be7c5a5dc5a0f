/*
 * Builds PKCS#7/CMS EnvelopedData for one or more RSA certificate holders. A fresh symmetric key
 * is generated for each call, and that same key is RSA-encrypted once per recipient certificate.
 * The content is then encrypted under that key, and the encryption algorithm, CBC IV, recipient
 * infos and encrypted content are wrapped in a ContentInfo. The byte-array entry points return
 * Base64 of the DER encoding, while the file entry points DER-write the structure to a file. A
 * Session only decides whether the JNI or the Java crypto routines run, and only when it is a
 * JNISoftLib. IV_8 is static state that the envelope builds overwrite and then read.
 */
package cfca.rsa.envelope;

import cfca.internal.tool.ASN1Parser;
import cfca.internal.tool.Mechanism_Inside;
import cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.org.bouncycastle.asn1.ASN1OctetString;
import cfca.org.bouncycastle.asn1.BEROctetString;
import cfca.org.bouncycastle.asn1.DERNull;
import cfca.org.bouncycastle.asn1.DEROctetString;
import cfca.org.bouncycastle.asn1.DEROutputStream;
import cfca.org.bouncycastle.asn1.DERSet;
import cfca.org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import cfca.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cfca.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.org.bouncycastle.cms.CMSEnvelopedData;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.PKCS7EnvelopedData;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;
import cfca.sm2rsa.common.SymmetricAlgorithm;
import cfca.util.Base64;
import cfca.util.cipher.lib.JNISoftLib;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileOutputStream;

public class RSAEnvelopeUtil {

    /**
     * Static and shared across calls. The CBC paths replace it with generateIV output before
     * CBCParam reads it.
     */
    private static byte[] IV_8 = new byte[]{0x32, 0x33, 0x34, 0x35, 0x36,
            0x37, 0x38, 0x39};

    /**
     * Uses no session, so the Java crypto routines run. Returns Base64 text bytes of the
     * DER-encoded ContentInfo.
     */
    public static final byte[] envelopeMessage(byte[] sourceData,
                                               String symmetricAlgorithm, X509Cert[] receiverCerts) throws Exception {
        return Base64.encode(envelopeMesage_None64(sourceData,
                symmetricAlgorithm, receiverCerts, null));
    }

    /**
     * The session selects the JNI routines only when it is a JNISoftLib. Any other session, or
     * null, uses the Java routines.
     */
    public static final byte[] envelopeMessage(byte[] sourceData,
                                               String symmetricAlgorithm, X509Cert[] receiverCerts, Session session)
            throws Exception {
        return Base64.encode(envelopeMesage_None64(sourceData,
                symmetricAlgorithm, receiverCerts, session));
    }

    /**
     * Returns raw DER bytes, which the public overloads Base64-encode. The steps run in this
     * order: key, IV, recipient infos, algorithm check, content encryption, then ASN.1 assembly.
     */
    private static byte[] envelopeMesage_None64(byte[] sourceData,
                                                String symmetricAlgorithm, X509Cert[] receiverCerts,Session session)
            throws PKIException, Exception {
        byte[] key = RSASymmetricCryptoUtil
                .generateSecretKey(symmetricAlgorithm);
        // Regenerated on every call, even for non-CBC algorithms, where the new IV is never placed
        // into the mechanism.
        IV_8 = RSASymmetricCryptoUtil.generateIV();
        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        // Every recipient gets the same symmetric key, each encrypted under its own certificate.
        // An empty array yields an empty recipient set.
        for (int i = 0; i < receiverCerts.length; i++) {
            recipientInfos.add(toRecipientInfo(receiverCerts[i]
                    , key,session));
        }

        // Throws PKIException for a name SymmetricAlgorithm does not accept. By this point, key
        // generation and recipient encryption have already run.
        if (!(SymmetricAlgorithm.isValidValue(symmetricAlgorithm))) {
            throw new PKIException("can not support this symetric algorithm:"
                    + symmetricAlgorithm);
        }
        Mechanism_Inside contentEncryptionAlg = null;
        // The name check here is case-sensitive; only a CBC mechanism carries a CBCParam with the
        // IV.
        if (symmetricAlgorithm.indexOf("CBC") != -1) {
            CBCParam cbc = new CBCParam();
            cbc.setIv(IV_8);
            contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm,
                    cbc);
        } else {
            contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm);
        }

        boolean useJNI = false;
        if (session != null && session instanceof JNISoftLib){
            useJNI = true;
        }
        //对称加密数据内容
        byte[] encryptedData = RSASymmetricCryptoUtil.cryptoUtil(useJNI,true,key,
                sourceData, contentEncryptionAlg);

        // The ciphertext becomes the encryptedContent octet string of the EncryptedContentInfo.
        ASN1OctetString encryptOctet = new BEROctetString(encryptedData);

        // Looks up the content-encryption OID by the same algorithm name string.
        ASN1ObjectIdentifier tOID = PKCS7EnvelopedData.MECH_OID
                .get(symmetricAlgorithm);
        AlgorithmIdentifier algId = getAlgorithmIdentifier(
                contentEncryptionAlg, tOID);
        EncryptedContentInfo eci = new EncryptedContentInfo(
                PKCSObjectIdentifiers.data, algId, encryptOctet);

        // Built with no originator info and no unprotected attributes.
        EnvelopedData enData = new EnvelopedData(null,
                new DERSet(recipientInfos),
                eci, (cfca.org.bouncycastle.asn1.ASN1Set) null);
        ContentInfo contentInfo = new ContentInfo(
                CMSObjectIdentifiers.envelopedData, enData);

        // Goes through CMSEnvelopedData and back to its ASN.1 structure before the DER encoding.
        return ASN1Parser.writeDERObj2Bytes(new CMSEnvelopedData(contentInfo)
                        .toASN1Structure());
    }


    /**
     * Non-CBC algorithms get a NULL parameter. CBC algorithms get the IV from the CBCParam as an
     * OCTET STRING parameter, and a missing CBCParam throws PKIException 850622.
     */
    private static AlgorithmIdentifier getAlgorithmIdentifier(
            Mechanism_Inside contentEncryptionAlg, ASN1ObjectIdentifier tOID)
            throws PKIException {
        AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(tOID,
                new DERNull());
        // This comparison upper-cases the mechanism name, unlike the case-sensitive check in the
        // callers.
        if (contentEncryptionAlg.getMechanismType().toUpperCase().indexOf("CBC") != -1) {

            Object param = contentEncryptionAlg.getParam();
            if (param == null) {
                throw new PKIException("850622", "产生数字信封数据，CBC参数为空");
            }

            CBCParam cbcParam = (CBCParam) contentEncryptionAlg.getParam();
            DEROctetString doct = new DEROctetString(cbcParam.getIv());
            algorithmIdentifier = new AlgorithmIdentifier(tOID, doct);

        }
        return algorithmIdentifier;
    }

    /**
     * Produces a key-transport RecipientInfo. The recipient is identified by the certificate's
     * subject key identifier, and the key-encryption algorithm is copied from the certificate's
     * SubjectPublicKeyInfo.
     */
    private static RecipientInfo toRecipientInfo(
            X509Cert cert, byte[] symmetricKey,Session session) throws Exception {

        byte[] encryptedKey = null;

        if (session != null && session instanceof JNISoftLib) {
            encryptedKey = RSASymmetricCryptoUtil.rsaEncrypt_JNI(
                    true,
                    cert.getPublicKey(),
                    symmetricKey);
        }else{
            encryptedKey = RSASymmetricCryptoUtil.rsaEncrypt(
                    true,
                    cert.getPublicKey(),
                    symmetricKey);
        }

        ASN1OctetString encKey = new DEROctetString(encryptedKey);

        SubjectKeyIdentifier sid = cert.getSubjectKeyIdentifier();

        // A certificate without this extension aborts the whole envelope with a plain Exception.
        // The key has already been encrypted for it when this check runs.
        if (sid == null) {
            throw new Exception("the cert has no extension data with SubjectKeyIdentifier,can not create envelope data");
        }

        AlgorithmIdentifier keyEncAlg = cert.getCertStructure()
                .getSubjectPublicKeyInfo().getAlgorithm();

        KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(
                new RecipientIdentifier(new DEROctetString(
                        sid.getKeyIdentifier())), keyEncAlg, encKey);
        return new RecipientInfo(ktr);
    }

    /**
     * Same as the session overload with a null session, so the Java routines run.
     */
    public static final void envelopeFile(String sourceFilePath,
                                          String envelopedFilePath, String symmetricAlgorithm,
                                          X509Cert[] receiverCerts) throws Exception{
        envelopeFile(sourceFilePath, envelopedFilePath,
                symmetricAlgorithm, receiverCerts,null);
    }

    /**
     * File variant. Unlike the byte path, it generates a new IV only for CBC algorithms. It also
     * passes the plaintext file to RSAEncryptedInputStream rather than building an encrypted byte
     * array here.
     */
    public static final void envelopeFile(String sourceFilePath,
                                          String envelopedFilePath, String symmetricAlgorithm,
                                          X509Cert[] receiverCerts, Session session)
            throws Exception {

        byte[] key = RSASymmetricCryptoUtil
                .generateSecretKey(symmetricAlgorithm);

        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        for (int i = 0; i < receiverCerts.length; i++) {
            recipientInfos.add(toRecipientInfo(receiverCerts[i]
                    , key,session));
        }

        if (!(SymmetricAlgorithm.isValidValue(symmetricAlgorithm))) {
            throw new PKIException("can not support this symetric algorithm:"
                    + symmetricAlgorithm);
        }
        Mechanism_Inside contentEncryptionAlg = null;

        if (symmetricAlgorithm.indexOf("CBC") != -1) {
            IV_8 = RSASymmetricCryptoUtil.generateIV();
            CBCParam cbc = new CBCParam();
            cbc.setIv(IV_8);
            contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm,
                    cbc);
        } else {
            contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm);
        }

        // The OID and the AlgorithmIdentifier are fixed before the stream exists, so they describe
        // the same IV that the CBCParam carries.
        ASN1ObjectIdentifier tOID = PKCS7EnvelopedData.MECH_OID
                .get(symmetricAlgorithm);
        AlgorithmIdentifier algId = getAlgorithmIdentifier(
                contentEncryptionAlg, tOID);

        boolean useJNIFlag = false;
        if (session != null && session instanceof JNISoftLib){
            useJNIFlag = true;
        }

        RSAEncryptedInputStream encryptStream = new RSAEncryptedInputStream(
                useJNIFlag,new File(sourceFilePath), key,
                contentEncryptionAlg);

        RSAEncryptedContentInfo rsaEci = new RSAEncryptedContentInfo(PKCSObjectIdentifiers.data, algId, encryptStream);
        RSAEnvelopedData enData = new RSAEnvelopedData(null,
                new DERSet(recipientInfos),
                rsaEci, null);
        // Uses the PKCS OID for envelopedData, where the byte path uses the CMS constant.
        ContentInfo contentInfo = new ContentInfo(
                PKCSObjectIdentifiers.envelopedData, enData);

        // FileOutputStream creates or truncates the file anyway, so this pre-creation only matters
        // to File.createNewFile's own behaviour.
        File f = new File(envelopedFilePath);
        if (!f.exists()) {
            f.createNewFile();
        }

        FileOutputStream fos = new FileOutputStream(envelopedFilePath);
        DEROutputStream dos = new DEROutputStream(fos);
        // Closing the DEROutputStream in finally also closes the underlying FileOutputStream, even
        // when writeObject throws.
        try {
            dos.writeObject(contentInfo);
        } finally {
            dos.close();
        }
    }

}
