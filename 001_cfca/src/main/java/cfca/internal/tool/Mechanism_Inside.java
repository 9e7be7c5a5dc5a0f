/*
 * A Mechanism subclass with no added state; both constructors pass the type and optional parameter
 * straight to the superclass.
 */
package cfca.internal.tool;

import cfca.sm2rsa.common.Mechanism;

/**
 * 内部使用的算法机制
 */
public class Mechanism_Inside extends Mechanism {

    public Mechanism_Inside(String mechanismType) {
        super(mechanismType);
    }

    public Mechanism_Inside(String mechanismType, Object param) {
        super(mechanismType, param);
    }
}
