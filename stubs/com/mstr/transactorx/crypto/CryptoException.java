// Stand-in for the Transactor host's crypto exception (com.mstr.transactorx, not available).
package com.mstr.transactorx.crypto;

public class CryptoException extends Exception
{
    public CryptoException(String message)
    {
        super(message);
    }
}
