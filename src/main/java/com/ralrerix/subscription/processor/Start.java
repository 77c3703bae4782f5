/*
 * First step: copies the program input stored under __IN to the key named by its inputKey
 * parameter, then runs the instruction at array position 1.
 */
package com.ralrerix.subscription.processor;

public class Start extends Instruction {
	String inputKey;
	public void setInputKey(String inputKey){this.inputKey=inputKey;}
	public String getInputKey(){return inputKey;}
	public void execute(Object input){
		context.memory.put(inputKey,input);
		context.instructions[1].execute();
	}
	public void execute(){
		setInputKey((String)parameters.get("inputKey"));
		execute(context.memory.get(context.KEY_IN));
	}
}
