/*
 * One-step contract; Instruction implements it so each program step runs through execute.
 */
package com.ralrerix.subscription.processor;

public interface Execute {
	public void execute();
}
