/*
 * Builds a Program from XML text or a reader through ProgramHandler. Parse failures are only
 * printed, and whatever the handler collected up to that point still becomes the Program.
 */
package com.ralrerix.subscription.processor;

import com.ralrerix.subscription.utils.SAXSupport;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;

import org.xml.sax.InputSource;

public class ProgramParser{
	public ProgramParser(){}
	
	public static Program getProgram(String programCode){
		return getProgram(new StringReader(programCode));
	}	
	public static Program getProgram(Reader programCode){
		ProgramHandler handler=new ProgramHandler();
		try{
			SAXSupport parser=SAXSupport.getInstance();
			parser.parse(new InputSource(programCode), handler,handler);
		}catch(Exception x){
			x.printStackTrace();
		}
		return handler.getProgram();
	}
	/**
	 * With a single argument naming an existing file, prints the parsed program; any other
	 * arguments do nothing.
	 */
	public static void main(String[] args)throws Exception{
		if(args.length==1){
			File input=new File(args[0]);
			if(input.isFile()){
				Program program=ProgramParser.getProgram(new FileReader(input));
				System.out.println(program);
			}
		}
	}
}
