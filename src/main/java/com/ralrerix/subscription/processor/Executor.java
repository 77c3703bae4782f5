/*
 * Pass-through step that at once executes the instruction at the next array position.
 */
package com.ralrerix.subscription.processor;

public class Executor extends Instruction{
	public void execute(){
		context.instructions[index+1].execute();
	}
}
