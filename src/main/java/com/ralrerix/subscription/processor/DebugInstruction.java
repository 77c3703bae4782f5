/*
 * Wraps another instruction by copying its parameters, index and program, then prints the wrapped
 * index and parameters before delegating to it.
 */
package com.ralrerix.subscription.processor;

class DebugInstruction extends Instruction {
		Instruction source;
		public DebugInstruction(Instruction source){
			super(source);
			this.source=source;
		}
		public void execute(){
			Debugger.out.println("*** ["+source.index+"] execute "+source.parameters);
			source.execute();
		}
	}
