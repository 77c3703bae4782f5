package com.ralrerix.subscription.processor;

/** link Instruction to Program to become last execution stop. 
 * execution can only start from the first link.
 */
public class Terminator extends Instruction {
	/**
	 * Calls no successor, so the run stops here.
	 */
	public void execute(){}
}
