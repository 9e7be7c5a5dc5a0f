/*
 * A name style that adds nothing to BCStyle. Its shared INSTANCE renders X.500 names such as a CRL
 * issuer, and the protected constructor still allows subclasses.
 */
package cfca.x509.certificate;

import cfca.org.bouncycastle.asn1.x500.X500NameStyle;
import cfca.org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * 证书主题及签发者的名称格式
 */
public class CFCAStyle extends BCStyle {

    public static final X500NameStyle INSTANCE = new CFCAStyle();

    protected CFCAStyle() {
        super();
    }
}
