/*
 * Branching instruction that reads a memory key and two instruction index numbers from its
 * parameters. It turns each number into an array position, then executes the true branch when
 * memory holds a non-null value under the key, and the false branch otherwise.
 */
package com.ralrerix.subscription.processor;

public class Decider extends Instruction{
	String checkKey;
	int ifTrue,ifFalse;
	
	public void execute(){
		setCheckKey((String)parameters.get("checkKey"));
		setIfTrue(findIndex(Integer.parseInt((String)parameters.get("ifTrue"))));
		setIfFalse(findIndex(Integer.parseInt((String)parameters.get("ifFalse"))));
		if(context.memory.get(checkKey)!=null){
			context.instructions[ifTrue].execute();
		}else{
			context.instructions[ifFalse].execute();
		}
	}
	/**
	 * Linear search for the array slot whose instruction carries this index number; returns -1
	 * when none matches.
	 */
	private int findIndex(int index){
		for(int i=0;i<context.instructions.length;i++){
			if(context.instructions[i].getIndex()==index)return i;
		}
		return -1;
	}
	public void setCheckKey(String key){
		this.checkKey=key;
	}
	public void setIfTrue(int pos){
		ifTrue=pos;
	}
	public void setIfFalse(int pos){
		ifFalse=pos;
	}
}
