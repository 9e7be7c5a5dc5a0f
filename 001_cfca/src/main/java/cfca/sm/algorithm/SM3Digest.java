/*
 * Extends the repackaged library's SM3 digest; the copy constructor clones another instance's
 * running state.
 */
package cfca.sm.algorithm;

/**
 * SM3杂凑算法
 */
public class SM3Digest extends cfca.org.bouncycastle.crypto.digests.SM3Digest {

    public SM3Digest() {
        super();
    }

    public SM3Digest(SM3Digest t) {
        super(t);
    }
}
