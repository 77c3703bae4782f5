package com.ralrerix.subscription.processor;

import com.ralrerix.subscription.SubscriptionFactory;

import java.util.HashMap;
import java.util.Map;

/** keeps a sequence of Instructions to execute and
	has infrastructure to make that possible. 
	<br> 
	program keeps a memory to 
	make information available to Instructions and main thread 
*/
public final class Program{
	public final String KEY_IN="__IN";
	public Map memory;
	final String label;
	Instruction[] instructions;
	
	boolean debug;
	
	public Program(String label,int places){
		this.label=label;
		instructions=new Instruction[places]; 
		try{
			// Debug mode is on only when bundle TE has debug2 set to yes. A missing bundle or key
			// leaves it off.
			if(SubscriptionFactory.getResourceBundle("TE").getString("debug2").equals("yes")){	
				debug=true;
			}
		}catch(Exception exp){
			debug=false;
		}
		// The memory type is fixed here, and setDebug later only affects instructions added
		// afterwards.
		memory=(debug? (Map)new DebugMemory(): (Map)new HashMap());
	}
	/** starts running this Program from its first instruction */
	public void go(){
		instructions[0].execute();
	}
	public void go(Object input){
		memory.put(KEY_IN,input);
		instructions[0].execute();
	}
	
	public void add(int position,Instruction instruction){
		// The position must be within 0 to places-1. A slot that is never filled stays null.
		instructions[position]=(debug? Debugger.debug(instruction): instruction);
		// The original needs the program, because the wrapper passes execution on to it.
		instruction.setProgram(this);
	}
	public String toString(){
		StringBuffer buffer=new StringBuffer();
		String crlf=System.getProperty("line.separator");
		buffer.append("*** Program: "+label+crlf);
		buffer.append("*** [memory] "+memory+crlf);
		for(int i=0;i<instructions.length;i++){
			buffer.append(instructions[i].toString()+crlf);
		}
		return buffer.toString();
	}
	public void setDebug(boolean level){debug=level;}
}
