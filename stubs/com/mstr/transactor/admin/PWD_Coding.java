// Stand-in for the Transactor host's password cipher (com.mstr.transactor, not available):
// AES with a fixed key per strength, deterministic, written as "ENC:" + Base64. Text without
// the prefix is taken as plain, so hand-written passwords in DBDriver.properties keep working.
package com.mstr.transactor.admin;

import com.mstr.transactorx.crypto.CryptoException;

import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PWD_Coding
{
    public static interface KeyProvider
    {
        public byte[] getKey();
    }

    private static final String PREFIX = "ENC:";

    private static Cipher cipher(int mode, boolean weakKey) throws Exception
    {
        byte[] key = MessageDigest.getInstance("SHA-256").digest((weakKey ? "transactor.weak" : "transactor.strong").getBytes("UTF-8"));
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, 0, weakKey ? 16 : 32, "AES"));
        return c;
    }

    public static String encryptStr(String plain, boolean weakKey) throws CryptoException
    {
        try
        {
            return PREFIX + java.util.Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, weakKey).doFinal(plain.getBytes("UTF-8")));
        }
        catch(Exception e)
        {
            throw new CryptoException("cannot encrypt: " + e.getMessage());
        }
    }

    public static String decryptStr(String cipherText, boolean weakKey, KeyProvider kp) throws CryptoException
    {
        if(cipherText == null || !cipherText.startsWith(PREFIX))
            return cipherText;
        try
        {
            byte[] data = java.util.Base64.getDecoder().decode(cipherText.substring(PREFIX.length()));
            return new String(cipher(Cipher.DECRYPT_MODE, weakKey).doFinal(data), "UTF-8");
        }
        catch(Exception e)
        {
            throw new CryptoException("cannot decrypt: " + e.getMessage());
        }
    }
}
