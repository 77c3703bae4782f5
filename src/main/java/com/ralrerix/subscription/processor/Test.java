/*
 * Command-line runner. It parses a program file and prints its initial state, passes the test-case
 * file's text as the program input, and then prints the final state with its memory.
 */
package com.ralrerix.subscription.processor;

import java.io.BufferedReader;
import java.io.FileReader;

public class Test {
	public static void main(String[] args)throws Exception {
		if(args.length==2){
			String programPath=args[0];
			String testCasePath=args[1];
			Program program=ProgramParser.getProgram(new FileReader(programPath));
			Debugger.out.println("*** initial state");
			Debugger.out.println(program.toString());
			StringBuffer buffer=new StringBuffer();
			String line;
			BufferedReader reader=new BufferedReader(new FileReader(testCasePath));
			// readLine drops line breaks, so the lines are joined with no separator; the input is
			// the StringBuffer itself.
			while((line=reader.readLine())!=null){
				buffer.append(line);
			}

			program.go(buffer); //place object in memory under the program's IN key
			Debugger.out.println();
			Debugger.out.println("*** final state");
			Debugger.out.println(program.toString());
		}else{
			System.out.println("Test <program xml> <test case>");
		}
	}
}
