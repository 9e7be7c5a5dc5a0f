// Stand-in for com.sansec.jce.provider.SwxaProvider, the JCE provider "SwxaJCE" of the hardware security
// module (a device): SM2 internal keys by index, SM3WithSM2 signatures and SM2 encryption, in software.
package com.sansec.jce.provider;

import java.security.Provider;

public class SwxaProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public SwxaProvider() {
        super("SwxaJCE", "1.0", "Stand-in for the SwxaJCE HSM provider (SM2 internal keys, SM3WithSM2, SM2 cipher)");
        put("KeyPairGenerator.SM2", SM2KeyPairGenerator.class.getName());
        put("Signature.SM3WithSM2", SM3WithSM2Signature.class.getName());
        put("Cipher.SM2", SM2Cipher.class.getName());
    }
}
