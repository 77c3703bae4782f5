/*
 * Implements ISubscriptionEncrypter by passing text to PWD_Coding.encryptStr, wrapping any
 * CryptoException as SubscriptionException code 0x4D0 with the crypto message.
 */
package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;
import com.mstr.transactor.admin.PWD_Coding;
import com.mstr.transactorx.crypto.CryptoException;

public class TransactorEncrypter implements ISubscriptionEncrypter {

	
	public TransactorEncrypter() {
	
	}

	/**
	 * @see com.ralrerix.subscription.utils.ISubscriptionEncrypter#encryptString(java.lang.String)
	 */
	public String encryptString(String plainText) throws SubscriptionException {
		
		try{
			return PWD_Coding.encryptStr(plainText, false);
		}catch(CryptoException e){
			
			throw new SubscriptionException("0x4D0", new String[]{e.getMessage()});
		}
	}
}
