/*
 * Base step of a Program. It holds a parameter map filled from the program XML, an index number,
 * and the program whose memory and instruction array it uses. The copy constructor lets a wrapper
 * take over the source's index, program and a copy of its parameters. The label is kept inside the
 * parameters under __label.
 */
package com.ralrerix.subscription.processor;

import java.util.HashMap;
import java.util.Map;

public abstract class Instruction implements Execute {
	public static final String KEY_LABEL="__label";
	/**
	 * The reference is final but the contents are not; ProgramHandler fills the map after the
	 * instance is created.
	 */
	public final Map parameters;
	int index;
	Program context;
	
	public Instruction(){
		parameters=new HashMap();
	}
	public Instruction(Program context,int index){
		this.parameters=new HashMap();
		this.index=index;
		this.context=context;
	}
	public Instruction(Instruction source){
		// Copies the map, so puts on the wrapper don't reach the source, though the values
		// themselves are shared.
		this.parameters=new HashMap(source.parameters);
		index=source.index;
		context=source.context;
	}
	
	public abstract void execute();

	public int getIndex(){return index;}
	public void setIndex(int index){this.index=index;}
	
	public String getLabel(){
		return (String)parameters.get(KEY_LABEL);
	}
	public void setLabel(String label){
		parameters.put(KEY_LABEL,label);
	}
	public void setProgram(Program context){
		this.context=context;
	}
	public String toString() {
		return "*** ["+index+"] "+parameters;
	}
}
