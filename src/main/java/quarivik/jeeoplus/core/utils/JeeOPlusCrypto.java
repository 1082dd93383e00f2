package quarivik.jeeoplus.core.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import quarivik.jeeoplus.core.exception.AlreadyInitializedException;
import quarivik.jeeoplus.core.exception.NotInitializedException;

/**
 * This provides mechanism for encrypting and decrypting the data using AES Encryption
 */
public class JeeOPlusCrypto {
    
    /**
     * Password and salt used for AES Encryption.
     */
    private static final String PASSWORD = "YOUR_CRYPTO_PASSWORD";
    private static final String SALT = "YOUR_CRYPTO_SALT";
    
    /**
     * Transformation message, algorithm and initial vector used for AES Encryption
     */
    private static final byte[] IV_BYTES = { 0x13, 0x11, 0x75, 0x18, 0x04,
            0x08, 0x7F, 0x35, 0x29, 0x6D, 0x2E, 0x5F, 0x4A, 0x1F, 0x00, 0x18 };
    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
    private static final String ALGORITHM = "PBKDF2WithHmacSHA1";
    
    /**
     * AES Encryption iterations and key length
     */
    private static final int ITERATIONS = 1024;
    private static final int KEY_LENGTH = 256;
    
    /**
     * Flags used to convert bytes to base64 string and vice versa
     */
    private static final int BASE64_FLAGS = 0;
    
    /**
     * Singleton to retrieve the existing instance or create the required instance for 
     * encrypting or decrypting the data
     */
    private static JeeOPlusCrypto ourInstance = null;
    public static JeeOPlusCrypto getInstance() {
        if (ourInstance == null) {
            // Create a new instance of the class
            ourInstance = new JeeOPlusCrypto();
        }

        return ourInstance;
    }
    
    /**
     * Destroys the existing instance of the class
     */
    public static void reset() {
    	ourInstance = null;
    }
    
    // Ciphers used for encrypting and decrypting the data
    private Cipher mEncryptCipher;
    private Cipher mDecryptCipher;
    
    // Boolean to indicate the ciphers are initialized or not
    private boolean mIsInitialized = false;
    
    /**
     * Initialize the encrypt and decrypt ciphers using KEY, SALT and ITERATIONS
     */
    public void initialize() throws Exception {
    	if (mIsInitialized) {
    		// Crypto already initialized
    		throw new AlreadyInitializedException("Already initialized");
    	}
    	
    	// Get the secret key to be used for encrypting and decrypting
    	SecretKeySpec secret = getSecretKeySpec();
    	
    	// Initialize the initial vector used for encrypting and decrypting with Cypher
        IvParameterSpec iv = new IvParameterSpec(IV_BYTES);
        
        // Create encrypting cipher with padding and block size as provided
        mEncryptCipher = Cipher.getInstance(AES_MODE);
        mEncryptCipher.init(Cipher.ENCRYPT_MODE, secret, iv);
        
        // Create decrypting cipher with padding and block size as provided
        mDecryptCipher = Cipher.getInstance(AES_MODE);
        mDecryptCipher.init(Cipher.DECRYPT_MODE, secret, iv);
        
        // Now is cipher initialized
        mIsInitialized = true;
    }
    
    /**
     * Indicate whether the {@link JeeOPlusCrypto} is initialized or not
     * @return	{@link JeeOPlusCrypto} is initialized (true) or not (false)
     */
    public boolean isInitialized() {
    	return mIsInitialized;
    }
    
    /**
     * Encrypt the original string and return the encrypted string with escape
     * sequence in it.
     * @param original - Original string which has to be encrypted
     * @return Encrypted string with escape sequence in it
     */
    public String encrypt(String original) throws Exception {
        return encryptAsBytes(original.getBytes("UTF-8"), true);
    }
    
    /**
     * Encrypt the original bytes and return the encrypted string with escape 
     * sequence in it.
     * @param original - Original bytes which has to be encrypted
     * @return Encrypted string with escape sequence in it.
     */
    public String encryptAsBytes(byte[] original) throws Exception {
        return encryptAsBytes(original, true);
    }
    
    /**
     * Encrypt the original bytes and return the encrypted string with or without
     * escape sequence required in it as per the isEscapeRequired flag.
     * @param original         - Original bytes which has to be encrypted
     * @param isEscapeRequired - Whether escape sequence is required or not
     * @return Encrypted string
     */
    public String encryptAsBytes(byte[] original, boolean isEscapeRequired) 
            throws Exception {
        
    	if (!mIsInitialized) {
    		// Crypto has to be initialized first
    		throw new NotInitializedException("Not Initialized");
    	}
    	
    	// Encrypt the original data using AES Encryption
    	String encryptedData = Base64.encodeToString(getCipheredBytes(
    			mEncryptCipher, original), BASE64_FLAGS);
    	
    	if (isEscapeRequired) {
    	    encryptedData = CoreHelper.encodeEscapeSequence(encryptedData);
    	}
    	
    	return encryptedData;
    }

    /**
     * Decrypt the encrypted string with escape sequence and return the original 
     * data as string.
     * @param encrypted - Encrypted data with escape sequence in it.
     * @return Original decrypted string
     */
    public String decrypt(String encrypted) throws Exception {
        byte[] decrypted = decryptAsBytes(encrypted, true);
        return new String(decrypted, "UTF-8");
    }
    
    /**
     * Decrypt the encrypted string with escape sequence and return the original 
     * data as byte array.
     * @param encrypted - Encrypted data with escape sequence in it.
     * @return Original decrypted byte array
     */
    public byte[] decryptAsBytes(String encrypted) throws Exception {
        return decryptAsBytes(encrypted, true);
    }
    
    /**
     * Decrypt the encrypted string with or without escape sequence as per the
     * isEscapeRequired flag and return the original data as byte array.
     * @param encrypted        - Encrypted data
     * @param isEscapeRequired - Whether escape sequence is required or not
     * @return Original decrypted byte array
     */
    public byte[] decryptAsBytes(String encrypted, boolean isEscapeRequired) 
            throws Exception {
        
    	if (!mIsInitialized) {
    		// Crypto has to be initialized first
    		throw new NotInitializedException("Not Initialized");
    	}
    	
    	if (isEscapeRequired) {
    	    encrypted = CoreHelper.decodeEscapeSequence(encrypted);
    	}
    	
    	// Decode the encrypted data to original bytes
    	byte[] encryptedbytes = Base64.decode(encrypted.getBytes("UTF-8"), 
    							BASE64_FLAGS);
    	
    	byte[] decryptedData =  getCipheredBytes(mDecryptCipher, encryptedbytes);
    	
    	return decryptedData;
    }

    /**
     * Get the secret key to be used for encrypting and decrypting the original data
     * @return Secret key to be used for encrypting and decrypting
     */
    private SecretKeySpec getSecretKeySpec() throws Exception {
        char[] password = PASSWORD.toCharArray();
        byte[] salt = SALT.getBytes("UTF-8");

        // Get the key spec for AES Encryption and get the secret key specification
        PBEKeySpec keySpec = new PBEKeySpec(password, salt, ITERATIONS, KEY_LENGTH);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
        byte[] key = keyFactory.generateSecret(keySpec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Return byte array after encrypting or decrypting using provided cipher
     * @param cipher  - Cipher to be used for encrypting or decrypting the data
     * @param byteArr - Bytes on which encryption or decryption has to happen
     * @return Encrypted or decrypted bytes
     */
    private static byte[] getCipheredBytes (Cipher cipher, byte[] byteArr) 
            throws Exception {
        
        return cipher.doFinal(byteArr);
    }
}
