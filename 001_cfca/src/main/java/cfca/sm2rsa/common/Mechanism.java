/*
 * Pairs a mechanism name with an optional parameter, such as the CBCParam that cryptoUtil reads
 * for CBC mode. The one-argument constructor leaves the parameter null.
 */
package cfca.sm2rsa.common;

/**
 * 算法机制：机制名称及其参数
 */
public class Mechanism {

    private String mechanismType;

    private Object param;

    public Mechanism(String mechanismType) {
        this.mechanismType = mechanismType;
    }

    public Mechanism(String mechanismType, Object param) {
        this.mechanismType = mechanismType;
        this.param = param;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }
}
