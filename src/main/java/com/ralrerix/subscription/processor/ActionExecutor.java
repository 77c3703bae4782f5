/*
 * Instruction subclass whose class loading fetches one retriever shared by every instance from
 * RetrieveFactory, and which names the __ACTION and __SITE memory keys.
 */
package com.ralrerix.subscription.processor;

import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;

public class ActionExecutor extends Instruction {
	static IRetrieve retriever;
	static {
		try {
			retriever = RetrieveFactory.instance(0);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	public static final String KEY_ACTION="__ACTION",
		KEY_SITE="__SITE";
	
	public void execute() {
     }
}
