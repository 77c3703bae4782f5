/*
 * Lazily creates one TransactorEncrypter and shares it among all callers asking for
 * TRANSACTOR_ENCRYPTER; any other type gets null.
 */
package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

public class EncryptionFactory
{
  public static final int TRANSACTOR_ENCRYPTER = 0;

  static ISubscriptionEncrypter oCrypt = null;

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized ISubscriptionEncrypter getInstance(int transactorType) throws SubscriptionException
  {

    if( transactorType == TRANSACTOR_ENCRYPTER )
    {
      if(oCrypt == null)
        oCrypt = new TransactorEncrypter();
      return oCrypt;
    }
    else
      return null;
  }

}
