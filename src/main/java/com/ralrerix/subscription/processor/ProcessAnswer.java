/*
 * Parses an XML answer with PAHandler, which writes each answer's value into shared memory under
 * the given prefix plus its answer number. Read errors are only printed. A SubscriptionException
 * raised inside the handler is unwrapped and rethrown; other SAX failures become code 0x631.
 */
package com.ralrerix.subscription.processor;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.utils.SAXSupport;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProcessAnswer {
	Map sharedMemory;
	
	public ProcessAnswer(Map sharedMemory){
		this.sharedMemory=sharedMemory;
	}
	public void execute(Reader source,String prefix)throws SubscriptionException{
		try{
			SAXSupport parser=SAXSupport.getInstance();
			PAHandler ph=new PAHandler(parser,sharedMemory,prefix);
			parser.parse(new InputSource(source),ph);
		}catch(IOException iox){
			iox.printStackTrace();
		}catch(org.xml.sax.SAXException saxx){
			// Handler errors such as the 0x630 pt rejection arrive wrapped in a SAXException and
			// are rethrown here as they were.
			if(saxx.getException() instanceof SubscriptionException){
				throw (SubscriptionException)saxx.getException();
			}
			throw new SubscriptionException("0x631",new String[]{saxx.getLocalizedMessage()});
		}
	}
	/**
	 * Convenience overload for answer text held in a string.
	 */
	public void execute(String source,String prefix)throws SubscriptionException{
		execute(new StringReader(source),prefix);
	}
	protected static void test1(String[] args)throws Exception{
		HashMap map=new HashMap();
		// With this prefix, answers land under keys such as QO.Q1.PA.1.
		new ProcessAnswer(map).execute(new FileReader(args[0]),"QO.Q1.PA.");
		System.out.println(map);
	}
	protected static void test2(String[] args)throws Exception{
		// Prints the part after the last colon, the same cut EHandler applies to ei values.
		System.out.println(args[0].substring(args[0].lastIndexOf(":")+1));
	}
	public static void main(String[] args)throws Exception{
		test1(args);
	}
}
