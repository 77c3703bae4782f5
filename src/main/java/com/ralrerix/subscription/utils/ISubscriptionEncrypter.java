package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

/**
 * Only encryption is declared here. Failures are reported as SubscriptionException.
 */
public interface ISubscriptionEncrypter {

    /**
     * Method for encrypting a string
     * 
     * @param strPlain The string to encrypt
     * @return String The encrypted string
     */
    public String encryptString(String strPlain) throws SubscriptionException;
}
