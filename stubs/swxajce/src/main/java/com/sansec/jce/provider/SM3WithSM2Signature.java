// Stand-in for the SwxaJCE HSM provider's SM3WithSM2 Signature (a device): bcprov-jdk18on's SM2Signer,
// Z from the default user ID 1234567812345678, signature DER SEQUENCE { INTEGER r, INTEGER s }.
package com.sansec.jce.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;

public class SM3WithSM2Signature extends SignatureSpi {

    private final SM2Signer signer = new SM2Signer();

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        signer.init(false, ECUtil.generatePublicKeyParameter(publicKey));
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        signer.init(true, new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(privateKey), new SecureRandom()));
    }

    @Override
    protected void engineUpdate(byte b) {
        signer.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        signer.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            return signer.generateSignature();
        } catch (Exception e) {
            throw new SignatureException("SM3WithSM2 sign failed: " + e.getMessage(), e);
        }
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) {
        return signer.verifySignature(sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException("no parameters");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException("no parameters");
    }
}
