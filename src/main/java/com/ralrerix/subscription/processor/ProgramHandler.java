/*
 * SAX handler that builds a Program from XML. The root is a program element with an id, and each
 * child exec is created by reflection from its class and given its index. Elements deeper than
 * exec become that instruction's parameters: leaf text goes under the element name, and nested
 * elements become nested maps. elementStack holds the open element names and parameterStack holds
 * the maps being filled.
 */
package com.ralrerix.subscription.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class ProgramHandler extends DefaultHandler implements ErrorHandler {
	public final String
		TAG_PROGRAM="program",
		ATT_ID="id",
		TAG_EXEC="exec",
		ATT_CLASS="class",
		ATT_INDEX="index";

	String className;
	int index;
	/**
	 * Text gathered since the last end tag; every endElement resets it.
	 */
	StringBuffer value=new StringBuffer();
	ArrayList instructions=new ArrayList();
 
	Instruction instr;
	Stack parameterStack=new Stack();
	Stack elementStack=new Stack();
	String id;
	public ProgramHandler(){}

	public void startElement(String ns,String o,String qn,Attributes attrs)throws SAXException{
		// The root must be program; anything else stops parsing.
		if(elementStack.size()==0){
			if(qn.equals(TAG_PROGRAM)){
				this.id=attrs.getValue(ATT_ID);
			}else{
				throw new SAXException("unknown element "+qn);
			}
		}else if(elementStack.size()==1){
			if(qn.equals(TAG_EXEC)){
				this.className=attrs.getValue(ATT_CLASS);
				// The index must be a decimal integer, because getProgram uses it directly as the
				// array position.
				this.index=Integer.parseInt(attrs.getValue(ATT_INDEX));
				try{
				Class impl=Class.forName(className);
				// The class needs a public no-argument constructor; any failure becomes a
				// SAXException naming the class.
				instr=(Instruction)impl.newInstance();
				instr.setIndex(index);
				instructions.add(instr);
				}catch(Exception x){
					throw new SAXException("could not create '"+className+"' "+x.getLocalizedMessage());
					}
			}else{
				throw new SAXException("unexpected token "+qn);
			}
		}else{
			// The first element inside an exec makes the instruction's own parameter map the base
			// of the stack.
			if(parameterStack.size()==0){
				parameterStack.push(instr.parameters);
			}
		}
		elementStack.push(qn);
	}
	public void endElement(String ns, String o, String qn)throws SAXException{
		elementStack.pop();
		// Only elements nested inside an exec produce parameters; closing exec or program just
		// resets the text buffer.
		if(elementStack.size()>1){
			String text=value.toString().trim();
			mkMapPath();
			Map assign=(Map)parameterStack.pop();
			// Whitespace-only text adds nothing, so a parent element that has only children keeps
			// its nested map.
			if(text!=null && !text.equals("")){
				assign.put(qn,text);
			}
		}
		value=new StringBuffer();
	}
	public void characters(char[] ch,int start,int len)throws SAXException{
		value.append(ch,start,len);
	}
	public void error(SAXParseException exception) throws org.xml.sax.SAXException {exception.printStackTrace();}
	public void fatalError(SAXParseException exception) throws org.xml.sax.SAXException {exception.printStackTrace();}
	public void warning(SAXParseException exception) throws org.xml.sax.SAXException {exception.printStackTrace();}

	public void mkMapPath(){
		// When the closed element's parent lies two or more levels below exec, the parent's map is
		// fetched or created and pushed. For example, <b><c>x</c><d>y</d></b> yields {b={c=x,
		// d=y}}, with d reusing the map c created.
		if(elementStack.size()-parameterStack.size()>1){
			String key=(String) elementStack.peek();
			Map map=(Map) parameterStack.peek();
			Map parent;
			if( (parent=(Map) map.get(key))==null){
				parent=new HashMap();
				map.put(key,parent);
			}
			parameterStack.push(parent);
		}
	}
	public Program getProgram(){
		// Instructions are placed by index, so indices must be exactly 0 to n-1. An index of n or
		// more is out of bounds, and an unused slot stays null.
		Program program=new Program(id,instructions.size());
		for(int i=0;i<instructions.size();i++){
			Instruction ins=(Instruction)instructions.get(i);
			program.add(ins.index,ins);
		}
		return program;
	}
}
