package cfca.util;

/**
 * 签名工具，与SignatureUtil2相同
 */
public class SignatureUtil extends SignatureUtil2 {
}
