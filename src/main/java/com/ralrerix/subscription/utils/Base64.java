/*
 * Converts bytes to Base64 text and back, using '-' and '_' for values 62 and 63 and '=' as
 * padding, and checks whether text uses only those characters. The static block builds codes so
 * that every character outside the alphabet, '=' included, maps to -1, which decode skips.
 */
package com.ralrerix.subscription.utils;

public class Base64 {

	// 65 characters -- '=' is the pad character
	private static char[]	alphabet = 
	{'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P'
	,'Q','R','S','T','U','V','W','X','Y','Z','a','b','c','d','e','f'
	,'g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v'
	,'w','x','y','z','0','1','2','3','4','5','6','7','8','9','-','_','='};

	// lookup table for decoding; -1 marks characters outside the alphabet
	private static byte[]	codes = new byte[256];
	
	static {
		for (int i = 0; i < 256; i++) {
			codes[i] = -1;
		}
		for (int i = 'A'; i <= 'Z'; i++) {
			codes[i] = (byte)(i - 'A');
		}
		for (int i = 'a'; i <= 'z'; i++) {
			codes[i] = (byte)(26 + i - 'a');
		}
		for (int i = '0'; i <= '9'; i++) {
			codes[i] = (byte)(52 + i - '0');
		}
		codes['-'] = 62;
		codes['_'] = 63;
	}

	/*****************************************************************
	 * Performs a normal Base64 encoding but with a sortable alphabet
	 *****************************************************************/
	public static char[] encode(byte[] data) {
		char[] out = new char[((data.length+2)/3)*4];
		//
		// 3 bytes encode to 4 chars.  Output is always an even
		// multiple of 4 characters.
		//
		for (int i=0, index=0; i<data.length; i+=3, index+=4) {
			boolean quad = false;
			boolean trip = false;
			int val = (0xFF & (int) data[i]);
			val <<= 8;
			if ((i+1) < data.length) {
				val |= (0xFF & (int) data[i+1]);
				trip = true;
			}
			val <<= 8;
			if ((i+2) < data.length) {
				val |= (0xFF & (int) data[i+2]);
				quad = true;
			}
			// A missing second or third input byte writes the pad at alphabet index 64. Example:
			// the single byte 0x4D leaves val 0x4D0000 and encodes as TQ==.
			out[index+3] = alphabet[(quad? (val & 0x3F): 64)];
			val >>= 6;
			out[index+2] = alphabet[(trip? (val & 0x3F): 64)];
			val >>= 6;
			out[index+1] = alphabet[val & 0x3F];
			val >>= 6;
			out[index+0] = alphabet[val & 0x3F];
		}
		return out;
	}


	/*********
	* decode - characters outside the alphabet are skipped
	*********/
	public static byte[] decode(char[] data) throws Exception {
		int len = data.length;
		// Counts only alphabet characters and '='. The output size then drops one byte per
		// trailing '=', so TQ== gives (4+3)/4*3 - 2 = 1 byte.
		for(int i=0 ; i<data.length ; i++ ) {
		    if (codes[(int)data[i] & 0xFF] < 0 && data[i] != '=' )
			len--;
		}
		byte[] out = new byte[(len+3)/4*3 - ((len>0&&data[len-1]=='=')?1:0) - ((len>1&&data[len-2]=='=')?1:0) ];
	
		int bits = 0;
		int buffer = 0;
		int j = 0;
		// Adds 6 bits per alphabet character and emits a byte whenever 8 are available. For TQ==,
		// the values 19 and 16 make 1232 with 12 bits, giving (1232 >> 4) & 0xFF = 77.
		for (int i = 0; i < data.length; i++) {
		byte value = codes[(int)data[i] & 0xFF];
		if (value >= 0) {
		    buffer <<= 6;
		    bits += 6;
		    buffer |= value;
		    if (bits >= 8) {
			bits -= 8;
			out[j++] = (byte)((buffer >> bits) & 0xFF);
		    }
		}
		}
		// Input not padded to a multiple of four fails here; TQ expects 3 bytes but yields 1.
		if (j != out.length) {
		throw new Exception("Miscalculated data length (wrote " 
			+ j + " instead of " + out.length + ")");
		}
		return out;
	}
	
	/**
	 * An empty array counts as valid.
	 */
	public static boolean isValidBase64Chars(char[] data){
		for(int i=data.length-1 ; i>=0; i--){
			if( !isValidBase64Char(data[i]) ){
			    return false;
			}
		}
		return true;
	}

	private static boolean isValidBase64Char(char c){
		boolean result = 
		(( c >= 'A' && c <= 'Z' ) ||
		 ( c >= 'a' && c <= 'z' ) ||
		 ( c >= '0' && c <= '9' ) ||
		 ( c =='-' ) ||
		 ( c =='_' ) ||
		 ( c =='=' )

		);
		return result;
	}
}
