/*
 * Builds the SM2 curve from the hex constants in SM2Util, with a BouncyCastle key pair generator
 * over it that is ready to generate keys once the object is constructed.
 */
package cfca.sm.algorithm;

import cfca.org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import cfca.org.bouncycastle.crypto.params.ECDomainParameters;
import cfca.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import cfca.org.bouncycastle.math.ec.ECCurve;
import cfca.org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2椭圆曲线参数及密钥对生成器
 */
public class SM2 {

    /**
     * Field initializers run in declaration order, so the curve, the base point and the domain
     * parameters can each use the fields above them.
     */
    public final BigInteger ecc_p = new BigInteger(SM2Util.sm2_param[0], 16);
    public final BigInteger ecc_a = new BigInteger(SM2Util.sm2_param[1], 16);
    public final BigInteger ecc_b = new BigInteger(SM2Util.sm2_param[2], 16);
    public final BigInteger ecc_n = new BigInteger(SM2Util.sm2_param[3], 16);
    public final ECCurve ecc_curve = new ECCurve.Fp(ecc_p, ecc_a, ecc_b);
    public final ECPoint ecc_point_g = ecc_curve.createPoint(SM2Util.getBigIntegerGx(), SM2Util.getBigIntegerGy());
    public final ECDomainParameters ecc_bc_spec = new ECDomainParameters(ecc_curve, ecc_point_g, ecc_n);
    public final ECKeyPairGenerator ecc_key_pair_generator = new ECKeyPairGenerator();

    public SM2() {
        // Each instance seeds its generator with its own new SecureRandom.
        ecc_key_pair_generator.init(new ECKeyGenerationParameters(ecc_bc_spec, new SecureRandom()));
    }
}
