/*
 * Last instruction of a debug run; it prints a completion line and calls no further instruction.
 */
package com.ralrerix.subscription.processor;

class DebugTerminator extends Instruction{
		public void execute(){
			Debugger.out.println("*** done");
		}
	}
