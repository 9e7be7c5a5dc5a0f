package cfca.util.cipher.lib;

import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Session interface
 */
public interface Session {

    /**
     * sign
     * @param mech mech
     * @param key private key
     * @param plainText source
     * @return byte[] source signature value
     * @throws PKIException PKIException
     */
    byte[] sign(Mechanism mech,PrivateKey key,byte[] plainText) throws PKIException;

    /**
     * sign
     * @param mech mech
     * @param key private key
     * @param plainText source InputStream
     * @return byte[] source signature value
     * @throws PKIException PKIException
     */
    byte[] sign(Mechanism mech,PrivateKey key,InputStream plainText) throws PKIException;

    /**
     * sign by Hash
     * @param mech mech
     * @param key private key
     * @param hash hash value
     * @return byte[] source signature value
     * @throws PKIException PKIException
     */
    byte[] signByHash(Mechanism mech,PrivateKey key,byte[] hash) throws PKIException;
    /**
     * verify source data signature
     * @param mech mech
     * @param key publicKey
     * @param plainText source
     * @param signDataValue source data signature value
     * @return {boolean} signature result
     * @throws PKIException PKIException
     */
    boolean verifySign(Mechanism mech,PublicKey key, byte[] plainText, byte[] signDataValue) throws PKIException;

    /**
     * verify source data signature
     * @param mech mech
     * @param key publicKey
     * @param plainText source InputStream
     * @param signDataValue source data signature value
     * @return {boolean} signature result
     * @throws PKIException PKIException
     */
    boolean verifySign(Mechanism mech,PublicKey key, InputStream plainText, byte[] signDataValue) throws PKIException;

    /**
     * verify source data signature by Hash
     * @param mech mech
     * @param key publicKey
     * @param hash hash value
     * @param signDataValue source data signature value
     * @return {boolean} signature result
     * @throws PKIException PKIException
     */
    boolean verifyByHash(Mechanism mech,PublicKey key, byte[] hash, byte[] signDataValue) throws PKIException;

    /**
     * encrypt
     * @param mech Mechanism object
     * @param key encrypt key
     * @param datas source
     * @return byte[] result value
     * @throws PKIException PKIException
     */
    byte[] encrypt(Mechanism mech,Key key,byte[] datas) throws PKIException;

    /**
     * decrypt
     * @param mech Mechanism object
     * @param key decrypt key
     * @param encrytedData encrypted data
     * @return byte[] result value
     * @throws PKIException PKIException
     */
    byte[] decrypt(Mechanism mech,Key key,byte[] encrytedData) throws PKIException;


    /**
     * generate key pair of the given size in bits
     */
    KeyPair generateKeyPair(Mechanism mech, int keyBits) throws PKIException;

    /**
     * encrypt stream data from in into out
     */
    void encrypt(Mechanism mechanism,Key key,InputStream in, OutputStream out) throws PKIException;

    /**
     * decrypt stream data from in into out
     */
    void decrypt(Mechanism mechanism,Key key,InputStream in, OutputStream out) throws PKIException;

    /**
     * generate symmetric key
     */
    Key generateKey(Mechanism mechanism) throws PKIException;
}
