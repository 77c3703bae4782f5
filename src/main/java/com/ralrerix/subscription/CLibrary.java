/*
 * Converts values typed as Object into String arrays of one or two dimensions, copying only the
 * String elements.
 */
package com.ralrerix.subscription;

public class CLibrary {

	public static String[] convert( Object _obj1 ){
		String[] retArr = null;
		if ( _obj1.getClass().isArray( ) ){
			// The cast fails for primitive arrays. Elements that are not Strings stay null, and
			// input that is not an array returns null.
			Object[] obj = (Object[])_obj1;
			retArr = new String[obj.length];
			for ( int ii=0; ii < retArr.length; ii++ ) {
				if ( obj[ii] instanceof String ){
					retArr[ ii ] = (String)obj[ii];
				}
			}
		}
		return( retArr );
	}
	
	
	public static String[][] convertTwoD( Object _obj1 ){
        String[][] retArr = null;
        if ( _obj1.getClass().isArray( ) ){
            // Only the first element is checked to see whether it is an array, so an empty outer
            // array makes this index throw.
            if ( ( (Object[])_obj1 )[0].getClass().isArray( ) ){
                Object[][] obj = (Object[][])_obj1;
                retArr = new String[obj.length][];
                for ( int ii=0; ii < retArr.length; ii++ ) {
                    retArr[ii] = new String[obj[ii].length];
                    for ( int ij=0; ij < obj[ii].length; ij++ ) {
                        if ( obj[ii][ij] instanceof String ){
                            retArr[ ii ][ ij ] = (String)obj[ii][ij];
                        }
                    }
                }
            }
        }
        return( retArr );
	}
}
