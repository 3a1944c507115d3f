package net.nordedex;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

/**
 * Encrypts and decrypts with JNCryptor (AES-256, keys derived from the password given to init).
 */
public class PopEncryptorV2
{
    private final JNCryptor cryptor = new AES256JNCryptor();
    private char[] password;
    private boolean init;

    public boolean isInit() {
        return this.init;
    }

    public void setInit(final boolean init) {
        this.init = init;
    }

    public void init(final char[] password) {
        this.password = password.clone();
        this.init = true;
    }

    public byte[] encrypt(final byte[] data) throws CryptorException {
        return this.cryptor.encryptData(data, this.password);
    }

    /**
     * Throws CryptorException when the data was encrypted under another password.
     */
    public byte[] decrypt(final byte[] data) throws CryptorException {
        return this.cryptor.decryptData(data, this.password);
    }
}
