package com.ralrerix.subscription.processor;

import java.io.PrintWriter;

/** debug program execution */
public final class Debugger {
	/**
	 * Autoflush is on, so each println reaches standard output at once.
	 */
	public static PrintWriter out=
		new PrintWriter(System.out,true);
	Instruction source;
	private Debugger(Instruction source){
		this.source=source;
	}	
	/** instructions are wrapped with a wrapper pattern to 
	debug the program. */
	public static Instruction debug(Instruction instruction){
		// The wrapper copies the instruction's parameters, index and context at this point.
		return new DebugInstruction(instruction);
	}
}
