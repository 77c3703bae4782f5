package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.drivers.IEnv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class DriverUtils implements IEnv{

    private static DateFormat dateFormat = DateFormat.getDateTimeInstance(); 

    //ENCRYPT A STRING - returns an encrypted string.

    public static String encrypt(String inString) throws SubscriptionException {

        //Encrypt a String

        ISubscriptionEncrypter encrypter = EncryptionFactory.getInstance(EncryptionFactory.TRANSACTOR_ENCRYPTER);
        String outString = "";

        if (inString != null && !inString.equals("")) {
            outString = encrypter.encryptString(inString);
        }

        return outString;
    }


    /**
      * Description: trims the passed input string having values surrounded by braces [ and ].
      */
     public static String trimMIME(String thisString)
     {
         String result = thisString;

         if(thisString != null && !thisString.equals(""))
         {
             int iStartLoc = 0;
             int iEndLoc   = thisString.length();

             if(thisString.startsWith("[")) {

                 iStartLoc = 1;
         }

             if(thisString.endsWith("]")) {

          iEndLoc = thisString.length() - 1;
      }

      if( (iStartLoc != 0) || (iEndLoc != thisString.length()) ) {

          result = (thisString.substring(iStartLoc, iEndLoc));
      }
  }
  else
  {
      result = "";
  }

  return result;
    }

    public static StringBuffer trimMIME(StringBuffer thisString)
    {
        if(thisString != null && thisString.length() > 0)
        {
            if(thisString.charAt(0) == '[')
            {
                thisString.deleteCharAt(0);
            }

            if(thisString.length() > 0 && thisString.charAt(thisString.length() - 1) == ']')
            {
                thisString.deleteCharAt(thisString.length() - 1);
            }
        }

        return thisString;
    }


    /**
     * a useful utility function that takes care of null strings upfront.
     */
    public static String getStringValue(Map hmParameters, String paramName) {

        String result = (String)hmParameters.get(paramName);

        if(result == null) {
             result = "";
         }
         else {
             result = result.trim();
    }
    return result;
    }


    public static String getStringValue(String paramValue) {

        String result = "";

        if(paramValue == null) {
             result = "";
         }
         else {
             result = paramValue.trim();
    }
    return result;
    }


    /**
     * Helper method to generate a HashMap from a ResultSet
     */
    public static HashMap createHashMap(ResultSet rSet, int key_ColumnID, int value_ColumnID) throws SQLException {

        HashMap outputMap = new HashMap();

        if(rSet == null) {
     return outputMap;
 }

        while(rSet.next()) {

            outputMap.put(rSet.getString(key_ColumnID), rSet.getString(value_ColumnID));
        }

  return outputMap;
    }

 public static HashMap createHashMap(ResultSet rSet, String key_ColumnID, String value_ColumnID) throws SQLException {

        HashMap outputMap = new HashMap();

        if(rSet == null) {
     return outputMap;
 }

        while(rSet.next()) {

            outputMap.put(rSet.getString(key_ColumnID), rSet.getString(value_ColumnID));
        }

  return outputMap;
    }

 public static int sumOf(int[] x)
 {
  int n = 0;
  if(x != null)
  {
   for(int i = 0; i < x.length; i++)
   {
    n += x[i];
   }
  }
  else
  {
   n = 0;
  }
  return n;
 }

    /**
     * prepares a string in the form of
     * 'value1','value2',...,'value<n>'. Actual
     * values will be retrieved from the list
     * passed.  This is a helper method.
     */
    public static String getCSVQ(List list) {

        StringBuffer csvqBuffer = new StringBuffer();

        if(list != null) {
          for(int i=0; i < list.size(); i++) {
			  csvqBuffer.append("'"+quoteLiteral((String) list.get(i)) +"'"+",");
		  }
	  	  if(csvqBuffer.length() > 0) {
			  csvqBuffer.deleteCharAt(csvqBuffer.length() - 1);
		  } else {
			  csvqBuffer.append("''");
		  }
        } else {
			csvqBuffer.append("''");
		}

	    return csvqBuffer.toString();
    }

    public static String getCSVQ(ResultSet rs, int columnNo) throws SQLException {
        StringBuffer csvqBuffer = new StringBuffer();
        if(rs != null)
        {
            while(rs.next())
            {
                csvqBuffer.append("'"+quoteLiteral(rs.getString(columnNo)) + "'"+",");
            }
            if(csvqBuffer.length() > 0)
            {
                csvqBuffer.deleteCharAt(csvqBuffer.length() - 1);
            }
            else
            {
               csvqBuffer.append("''");
            }
        }
        else
        {
            csvqBuffer.append("''");
        }

      return csvqBuffer.toString();
    }


    public static String getCSVQ(ResultSet rs, String columnName) throws SQLException {
        StringBuffer csvqBuffer = new StringBuffer();
        if(rs != null)
        {
            while(rs.next())
            {
                csvqBuffer.append("'"+quoteLiteral(rs.getString(columnName))+"'"+",");
            }
            if(csvqBuffer.length() > 0)
            {
                csvqBuffer.deleteCharAt(csvqBuffer.length() - 1);
            }
            else
            {
                csvqBuffer.append("''");
            }
        }
        else
        {
            csvqBuffer.append("''");
        }

     return csvqBuffer.toString();
    }

    public static String getCSVQ(Map maps[], String key) {

        StringBuffer csvqBuffer = new StringBuffer();

        if (maps != null) {

	        for (int i = 0; i < maps.length; i++) {

				String keyVal = (String) maps[i].get(key);

				if (keyVal != null) {
				    csvqBuffer.append("'"+quoteLiteral(keyVal) + "'"+",");
				}
	        } // end for


			if(csvqBuffer.length() > 0) {
			    csvqBuffer.deleteCharAt(csvqBuffer.length() - 1);
			} else {
				csvqBuffer.append("''");
			}

		} else {
			csvqBuffer.append("''");
		}

	 return csvqBuffer.toString();
    }

    public static String getCSVQ(String[] strings)
    {
  StringBuffer csvqBuffer = new StringBuffer();
  if(strings != null)
  {
   for(int i = 0; i < strings.length; i++)
   {
    csvqBuffer.append("'"+ quoteLiteral(strings[i]) + "'"+",");
   }
   if(csvqBuffer.length() > 0)
   {
    csvqBuffer.deleteCharAt(csvqBuffer.length() - 1);
   }
   else
   {
    csvqBuffer.append("''");
   }
  }
  else
  {
   csvqBuffer.append("''");
  }

  return csvqBuffer.toString();
 }

    /**
     * Quotes each item of a comma separated list the way getCSVQ does, whether the item
     * came quoted already or bare.
     */
    public static String quoteLiteralList(String list) {
        if(list == null)
            return null;
        StringBuffer buff = new StringBuffer();
        String[] items = list.split(",");
        for(int i = 0; i < items.length; i++) {
            String item = items[i].trim();
            if(item.length() >= 2 && item.charAt(0) == '\'' && item.charAt(item.length() - 1) == '\'')
                item = item.substring(1, item.length() - 1).replace("''", "'");
            if(i > 0)
                buff.append(",");
            buff.append("'" + quoteLiteral(item) + "'");
        }
        return buff.toString();
    }


 public static String getCSVQ(Iterator iterator)
 {
  StringBuffer csvqBuffer = new StringBuffer();

  if (iterator != null) {

   while (iterator.hasNext()) {

    csvqBuffer.append("'"+quoteLiteral((String) iterator.next())+"'"+",");
   } // end iterator

   if(csvqBuffer.length() > 0) {
    csvqBuffer.deleteCharAt(csvqBuffer.length() - 1);
   } else {
    csvqBuffer.append("''");
   }

  } else {
   csvqBuffer.append("''");
  }

  return csvqBuffer.toString();
 }


/**
 *  joins values that are split across sequenced data records,
 *  keyed by the id of each record group.
 */
public static HashMap sequencer(ResultSet rs, int idColumn, int seqColumn, int valueColumn) throws SQLException  {

    HashMap outputMap = new HashMap();
    StringBuffer strBuffer = new StringBuffer(1024);
    int prevSeqCount = 0;
    String resultValue = "";
    String resultSeqColID = "";

    int seqCount = 0;
    String seqColID = "";
    String dataRecord = "";

    while(rs.next()) {

        // read in three columns
        seqColID = rs.getString(idColumn);
        seqCount = rs.getInt(seqColumn);
        dataRecord = rs.getString(valueColumn);

        // a break in the sequence closes the value of the previous id
        if(seqCount != prevSeqCount + 1) {
            outputMap.put(resultSeqColID, strBuffer.toString());
            strBuffer = new StringBuffer(1024);
            int restartCount = 0;
        }

        if(dataRecord != null) {
            strBuffer.append(dataRecord.substring(1, dataRecord.length() - 1));
        }

        prevSeqCount = seqCount;
        resultSeqColID = seqColID;
     }

     if (seqCount > 0)
     {
         outputMap.put(resultSeqColID, strBuffer.toString());
     }

  return outputMap;
}


/**
  * A generic sequence resolver. This resolver does not assume any fields in your select columns.
  * A Map keyed with your child id (e.g. criteria id or filter id) is returned to you with,
  * either the value you retrived or the value(s) + attributes. All of this things is controlled
  * via flags passed in.
  *
  * Let's create a scenario to understand this method better. Let's say I am trying to retrive a quals for a report.
  * I might write my query as follows:
  *
  * select c.xml_defn,c.cri_id
  * from mstr_subscription t, mstr_criterion c
  * where t.sub_id = c.owner_id
  * and t.owner_id='<user>'
  *
  * In this scenario I am building a Map which has key value pair as <c.cri_id,c.xml_defn> where c.cri_id is the
  * criterion id of a qualification and xml_defn has the parameter that are passed in along with the value.
  *
  * @param rs Your resultset
  * @param attNames The names of your attribute names. You can pass in any fieldname here to be retrieved from your resultset.
  * - These can later be accessed via the attributes property. Fields like CT & MDT are automatically formatted.
  * @param attColumnNames The name of the actual column you are retrieving from which you wish to build your value attribute.
  * @param withAttributes This flag lets you specify whether you wish to return the first 2 fields dimension in your map to include
  * attributes in addition to the values you are retriving. This way if you wish to return values like CT or MDT you can do that as well.
  *
  * */
public static Map genericSequencer(ResultSet rs, String[] attNames, String[] attColumnNames, boolean withAttributes) throws SQLException
{
 Map oMap = new TreeMap();
 String sResult = "";
 StringBuffer sbDataRecords = new StringBuffer(1024);
 StringBuffer attributeBuffer = new StringBuffer(1024);
 String sRValue = "";
 String sResultID = "";
 String sRID = "";
        String dateString = "";

 if(rs.next())
 {
  // build the initial lookups
  sRValue = rs.getString(attColumnNames[0]);
  if(withAttributes)
  {
   for(int i = 2; i < attNames.length; i++)
   {
             if ((attNames[i].equals("ct") || attNames[i].equals("mdt")))
             {
                 dateString = ((DateFormat) dateFormat.clone()).format(rs.getObject(attColumnNames[i]));
                 attributeBuffer.append(attNames[i] + "=" + "'" + dateString + "'" + " ");
             }
             else
             {
                     String writeSafeValue = getStringValue(rs.getString(attColumnNames[i]));
                     writeSafeValue = XMLWriter.writeSafeValue(writeSafeValue);
                     attributeBuffer.append(attNames[i] + "=" + "'" + writeSafeValue + "'" + " ");
             }
   }
  }

  rs.beforeFirst();

  while(rs.next())
  {
   sRID = rs.getString(attColumnNames[0]);

   sResultID = rs.getString(attColumnNames[1]);

   if(withAttributes)
        {
            sResultID = getStringValue(sResultID);
            sResultID = XMLWriter.writeSafeValue(sResultID);
        }

   String sDataRecord = trimMIME(sResultID);

   if(sRID.equals(sRValue))
   {
     sbDataRecords.append(sDataRecord);
   }
   else
   {
    if(withAttributes)
    {
     oMap.put(sRValue, new String(attributeBuffer + " " + attNames[1] + "=" + "'" + sbDataRecords.toString() + "'" + " "));
     attributeBuffer.setLength(0);
     for(int i = 2; i < attNames.length; i++)
     {
                     if ((attNames[i].equals("ct") || attNames[i].equals("mdt")))
                     {
                             dateString = ((DateFormat) dateFormat.clone()).format(rs.getObject(attColumnNames[i]));
                             attributeBuffer.append(attNames[i] + "=" + "'" + dateString + "'" + " ");
                     }
                     else
                     {
                             String writeSafeValue = getStringValue(rs.getString(attColumnNames[i]));
                             writeSafeValue = XMLWriter.writeSafeValue(writeSafeValue);
                             attributeBuffer.append(attNames[i] + "=" + "'" + writeSafeValue + "'" + " ");
                     }
     }
    }
    else
    {
     oMap.put(sRValue, sbDataRecords.toString());
    }

    sRValue = sRID;
    sbDataRecords.setLength(0);
    sbDataRecords.append(sDataRecord);
   }
  }
  if(withAttributes)
  {
   oMap.put(sRValue, new String(attributeBuffer + " " + attNames[1] + "=" + "'" + sbDataRecords.toString() + "'" + " "));
  }
  else
  {
   oMap.put(sRValue, sbDataRecords.toString());
  }
 }
 return oMap;
}


/**
  * Removes duplicate comment rows from the resultset: for each object the comment of the
  * requested locale is kept when it has text, otherwise the comment of the default locale.
  * The resultset must be scrollable and updatable; it is returned positioned before the first row.
  */
public static ResultSet getUniqueComments(ResultSet rs, String localeID, String columnName_ID, String columnName_Text) throws SubscriptionException, SQLException
{
 if(rs != null && !localeID.equals("FBBF7C1E37EC11D4887C00C04F48F8FD"))
 {

  HashMap currentLocaleVars = new HashMap();
  HashMap defaultLocaleVars = new HashMap();

  rs.beforeFirst();

  String locID = "";
  String commentText = "";
    String objID = "";

  // store for each object whether the current/ default locale has a comment text
  while(rs.next()) {

     locID = rs.getString("MR_LOCALE_ID");
   if(locID == null) {
       locID = "";
   }

   commentText = rs.getString(columnName_Text);
   if(commentText == null) {
       commentText = "";
   }

   objID = rs.getString(columnName_ID);

   if(locID.equals(localeID)) {

    if(!commentText.equals("")) {
     currentLocaleVars.put(objID, new Boolean(true));
    }
    else {
     currentLocaleVars.put(objID, new Boolean(false));
    }
   }
   else {
    if(locID.equals("FBBF7C1E37EC11D4887C00C04F48F8FD")) {
          if(!commentText.equals(""))
     {
      defaultLocaleVars.put(objID, new Boolean(true));
     }
     else
     {
      defaultLocaleVars.put(objID, new Boolean(false));
     }
    }
   }
  }

  // now cycle through the current rs again and remove unwanted rows
  rs.beforeFirst();

  // loop through the input rs

  while(rs.next())
  {
   locID = rs.getString("MR_LOCALE_ID");
   if(locID == null)
   {
    locID = "";
   }

   rs.getString(columnName_Text);

   objID = rs.getString(columnName_ID);

   boolean currentFlag = currentLocaleVars.containsKey(objID);
         boolean defaultFlag = defaultLocaleVars.containsKey(objID);

   boolean currentHasText = currentFlag && ((Boolean)(currentLocaleVars.get(objID))).booleanValue();
   boolean defaultHasText = defaultFlag && ((Boolean)(defaultLocaleVars.get(objID))).booleanValue();

   if(locID.equals("FBBF7C1E37EC11D4887C00C04F48F8FD"))
   {
    // the default locale row gives way to the current locale row
    if(currentHasText || (currentFlag && !defaultHasText))
    {
     rs.deleteRow();
    }
   }
   else
   {
    // the current locale row gives way to a default locale row with text
    if(!currentHasText && defaultHasText)
    {
     rs.deleteRow();
    }
   }

  }// end unique remover

  // reset
  rs.beforeFirst();

 }


 return rs;

}

public static ResultSet getUniqueComments(ResultSet rs, String localeID, String columnName_Text) throws SubscriptionException, SQLException
{
 return getUniqueComments(rs, localeID, "MR_OBJECT_ID", columnName_Text);
}

 public static void displayMap(HashMap hmResult)
  {
   System.out.println("The parsing of the HashMap gave the following :");

   Iterator iterator = hmResult.keySet().iterator();
   String c_key = "";
   String c_value = "";

   while(iterator.hasNext())
   {
    c_key = (String) iterator.next();
    c_value = (String) hmResult.get(c_key);

    System.out.println(" key = " + c_key + "    value = " + c_value);
   }
  }

  public static void displayMap_Vector(HashMap[] hmResult)
  {
   System.out.println("The parsing of the HashMap gave the following :");
   System.out.println("The number of HashMaps : " + hmResult.length);
   String c_key = "";
   String c_value = "";
   Iterator iterator;

   for(int i=0; i<hmResult.length; i++)
   {
    System.out.println("**** HashMap # " + (i + 1));
    iterator = hmResult[i].keySet().iterator();
    while(iterator.hasNext())
    {
     c_key = (String) iterator.next();
     c_value = c_key + " : [ ";
     Vector v = (Vector) hmResult[i].get(c_key);
     int n = v.size();
     System.out.println( " VECTOR SIZE :" + n);
     for(int j = 0; j < n; j++)
     {
      if(j != 0) c_value += " , ";
      c_value += v.get(j);
     }
     c_value += " ] ";
     System.out.println(c_value);
    }
   }
  }

  public static Object[] chunker(String theValue, int MAX) {

      return chunker(theValue, MAX, "", "");
  }

  public static Object[] chunker4AuroraLongChar(String theValue, int MAX) {
      // 1. if null/ == "", return an array holding an empty string
      // 2. if the readString > MAX, then chunk it else return as an array with where size = 1
      ArrayList storage = new ArrayList();

      if(theValue == null || theValue.equals("")) {

          return new Object[]{""};
      }
      else {

          int theValueLen = theValue.length();

          int delta = MAX - 2;

          int chunksQty = theValueLen / delta;
          int extraChunkQty = theValueLen % delta;

          int linearCursor = 0;

          if(theValueLen > MAX) {

           for(int i=0; i<chunksQty; i++) {
     storage.add('[' + theValue.substring(linearCursor, linearCursor  + delta) + ']');
     linearCursor = linearCursor + delta;
           }

           if(extraChunkQty != 0) {
               storage.add('[' + theValue.substring(linearCursor) + ']');
           }
           }
           else {
               storage.add(theValue);
      }
  }

  return storage.toArray();
    }

/**
  * A generic chunker utility.
  *
  * @input maxCapacity An input integer denoting the max capacity of each chunk
  * @input prefixBuffer The prefixing buffer, this is the prefix buffer
  * @input postfixBuffer this is the postfix buffer
  * @output This method returns an Object[] containing each chunk
  *
 */
public static Object[] chunker(String theValue, int MAX, String prefixBuffer, String postfixBuffer)
 {
  ArrayList storage = new ArrayList();

  if(prefixBuffer == null)
  {
   prefixBuffer = "";
  }

  if(postfixBuffer == null)
  {
   postfixBuffer = "";
  }

  if(theValue == null || theValue.equals(""))
  {
   storage.add(prefixBuffer + postfixBuffer);
   return storage.toArray();
  }
  else
  {
   int theValueLen = theValue.length();

   int bufferLen = prefixBuffer.length() + postfixBuffer.length();

   int delta = MAX - bufferLen;

   int chunksQty = theValueLen / delta;
   int extraChunkQty = theValueLen % delta;

   int linearCursor = 0;

   if(MAX < bufferLen)
   {
    return new Object[]{theValue};
   }

   for(int i=0; i<chunksQty; i++)
   {
    storage.add(prefixBuffer + theValue.substring(linearCursor, linearCursor  + delta) + postfixBuffer);
    linearCursor = linearCursor + delta;
   }

   if(extraChunkQty != 0)
   {
    storage.add(prefixBuffer + theValue.substring(linearCursor) + postfixBuffer);
   }
  }
  return storage.toArray();
 }

    public static String concat(String[] toks, int headLen, int tailLen) {

        StringBuffer concatBuffer = new StringBuffer();

        for (int i=0; i<toks.length; i++) {

	        concatBuffer.append(toks[i].substring(headLen, toks[i].length() - tailLen)); // left included, right not
        }

  return concatBuffer.toString();
    }

    private static void test1(String[] args) {

        String maxNoOfChars = "";
        String prefixBuffer = "";
        String postfixBuffer = "";

	    char[] locChar = new char[50000];

		int cnt = 0;

		while(cnt < 50000) {
  			locChar[cnt] = 'X';
  			++cnt;
    	}

    	String alphaDBCS = new String(locChar);

		args[0] = alphaDBCS;

        if (args.length == 2) {

	        maxNoOfChars =  args[1];

	        Object[] chunks = chunker(args[0], Integer.parseInt(maxNoOfChars));

	        for (int i=0; i<chunks.length; i++) {

		        System.out.println((i) + "=" + chunks[i]);
	        }
        } else if (args.length == 4) {

	        maxNoOfChars =  args[1];
	        prefixBuffer = args[2];
	        postfixBuffer = args[3];

	        Object[] chunks = chunker(args[0], Integer.parseInt(maxNoOfChars), prefixBuffer, postfixBuffer);

	        for (int i=0; i<chunks.length; i++) {

		        System.out.println((i) + "=" + chunks[i]);
	        }
        }
    }

    private static void test2(String[] args) {

        if (args.length > 2) {

	        String[] toks = new String[args.length - 2];

	        for (int i=0; i<toks.length; i++) {

		        toks[i] = args[i+2];
	        }

	        System.out.println(concat(toks, Integer.parseInt(args[0]), Integer.parseInt(args[1])));
        }
    }

    /**
      * Description: Returns a 48 character hex string that represents the 24 hours in the day,
      * one byte per hour, written from hour 23 down to hour 0. Each hour inside the window
      * given as HHHH (last hour followed by first hour) is written as 7F, every other hour as 00.
      * An invalid window gives all 00.
      */
    public static String getWindowHexString(String HHHHTimeString) {

        byte[] hrContentArray = new byte[24];

        if(HHHHTimeString == null || HHHHTimeString.length() != 4) {

	        return "000000000000000000000000000000000000000000000000";
        }

        int intFirstHr;
        int intLastHr;

        try {

	        intFirstHr = Integer.parseInt(HHHHTimeString.substring(2,4));
	        intLastHr = Integer.parseInt(HHHHTimeString.substring(0,2));
        }
        catch(NumberFormatException nfe) {

	        return "000000000000000000000000000000000000000000000000";
        }

        if( (intFirstHr == intLastHr) ||
     (intFirstHr < 00 || intFirstHr > 23) ||
     (intLastHr < 00 || intLastHr > 23) )
        {
	        return "000000000000000000000000000000000000000000000000";
        }

        if( (intFirstHr == 00 && intLastHr == 23) ||
     (intFirstHr == 23 && intLastHr == 00) )
        {
	        return "7F7F7F7F7F7F7F7F7F7F7F7F7F7F7F7F7F7F7F7F7F7F7F7F";
        }

        StringBuffer output = new StringBuffer(48);

        int i = 0;

        if(intFirstHr < intLastHr)
        {
	        for(i = 0; i < 24; i++)
	        {
   	        if(i >= intFirstHr && i < intLastHr)
		        {
	    	        hrContentArray[i] = 127;
	        	}
	        	else
     	        {
	    	        hrContentArray[i] = 0;
    	        }
	        }
		}
   		else
   		{
   			for(i = 0; i < 24; i++)
   	    	{
   				if(i > intLastHr - 1 && i < intFirstHr)
				{
	    			hrContentArray[i] = 0;
        		}
     	    	else
        		{
	        		hrContentArray[i] = 127;
	       		}
   	    	}
    	}

    	for(i = 23; i >= 0; i--)
    	{
    		if(hrContentArray[i] == 127)
    		{
    			output.append("7F");
    		}
    		else
    		{
    			output.append("00");
    		}
    	}
    	return output.toString();
    }

    /**
      * Description: This method converts the 24 byte hour field back to its HHHH display form
      * (last hour followed by first hour). The passed array is reversed in place.
      */
    public static String getWindowDisplayString(byte[] hrContentArray)
    {
    	if(hrContentArray == null)
    	{
    		return "0000";
    	}
    	int iStartLoc = -1;
    	int iEndLoc   = -1;
    	int null_iStartLoc = -1;
    	int null_iEndLoc   = -1;
    	int i =0;
    	//swapping byte array
    	String tmp1 = "";
    	String tmp2 = "";
    	for(i = 0;i<(int)Math.ceil(hrContentArray.length/2);i++)
    	{
			byte tmp3 = hrContentArray[i];
			hrContentArray[i]=hrContentArray[hrContentArray.length-i-1];
			hrContentArray[hrContentArray.length-i-1]=tmp3;
    	}
    	//trimming values
    	for(i =0;i<hrContentArray.length;i++)
		{
			if(iStartLoc<0)
			{
				if(hrContentArray[i] == 0)
					iStartLoc = i;
			}
			if(null_iStartLoc<0)
			{
				if(hrContentArray[i]!=0)
					null_iStartLoc = i;
			}
			if (hrContentArray[i] == 0)
				iEndLoc = i;
			if (hrContentArray[i]!=0)
				null_iEndLoc = i;

		}

		if(iStartLoc == -1 && iEndLoc == -1)
		{
			return "00" + "23";// so we get 0023 when every hour is set
		}

		if(null_iStartLoc == -1 && null_iEndLoc == -1)
  		{
			return "00" + "00";// so we get 0000 when no hour is set
  		}

  		if (null_iStartLoc > iStartLoc && null_iEndLoc < iEndLoc)
  		{
  			tmp1 = lz(null_iStartLoc);
  			tmp2 = lz(null_iEndLoc + 1);
  		}
  		else
  		{
  			if(iEndLoc < 23)
  	    	{
  	  			tmp1 = lz(iEndLoc + 1);
  	    	}
  	    	else
  	    	{
  	    		tmp1 = "00";
  	    	}

  	  		if(iStartLoc > 0)
   	    	{
   	  			tmp2 = lz(iStartLoc);
   	    	}
   	    	else
   	    	{
   	    		tmp2 = "23";
   	    	}

  		}
  		return tmp2+tmp1;
    }
    /**
     * Pads the number with a leading zero when it is below 10.
     */
    public static String lz(int input) {

	    if(input < 10) {

		    return "0" + Integer.toString(input);
	    }
		else {

			return Integer.toString(input);
		}
    }

    /**
      * The date string is not parsed; this method always returns null.
      */
    public static Timestamp parseDate(String dateInput) {

        Object withValue = null;

        return null;
    }


    /**
      * Gets the Formatted Date in "MM/DD/YYYY HH:mm:ss AA"
      *
      * @param		input a sql time stamp
      */
     public static String getFormattedDate(Timestamp input) {

  return getFormattedDate(new java.sql.Date(input.getTime()));
     }


     /**
      * Gets the Formatted Date in "MM/DD/YYYY HH:mm:ss AA"
      * This is a util method
      *
      * @param		date java.util.Date
      */
     public static String getFormattedDate(java.util.Date date) {

  Calendar cal = Calendar.getInstance();
  cal.setTime(date);

  String month = DriverUtils.lz(cal.get(Calendar.MONTH) + 1);
  String day = DriverUtils.lz(cal.get(Calendar.DATE));
  String year = DriverUtils.lz(cal.get(Calendar.YEAR));
  String hrs = DriverUtils.lz(cal.get(Calendar.HOUR));
  String min = DriverUtils.lz(cal.get(Calendar.MINUTE));
  String sec = DriverUtils.lz(cal.get(Calendar.SECOND));
  String aa = (cal.get(Calendar.AM_PM) == 0) ? "AM":"PM";

  return month + "/" + day + "/" + year + " " + hrs + ":" + min + ":" + sec + " " + aa;
     }

    	/**
     	* Description: Returns true when lookFor equals one of the
     	* entries of the collection.
     	*/
     	public static boolean contains(String[] collection, String lookFor) {

			boolean result = false;

			if(lookFor == null)
			{
				result = false;
			}
			else
			{
	    		for(int i=0; i<collection.length; i++)
	    		{
				if(lookFor.equals(collection[i]))
				return true;
	    		}
	    	}

			return result;
	   	}

    	public static String getString(String[] exceptionIDsArr) {

       	StringBuffer exceptionIDs = new StringBuffer();

       	if(exceptionIDsArr != null && exceptionIDsArr.length > 0) {

	   	exceptionIDs.append(exceptionIDsArr[0]);
	   	for(int i = 1; i < exceptionIDsArr.length; i++) {
	       		exceptionIDs.append(", " + exceptionIDsArr[i]);
	   	}
       	}

       	return exceptionIDs.toString();
    }

    public static String base64Decode(String base64Encoded) throws Exception
    {
  com.mstr.transactor.util.Base64 base64Decoder = new com.mstr.transactor.util.Base64();
  char[] content = base64Encoded.toCharArray();
  byte[] c = com.mstr.transactor.util.Base64.decode(content);
  String digestString = "";
  digestString = new String(c, "UnicodeLittle");
  return digestString;
    }

    public static void main(String[] args) {

		testReplaceString();

	}

	public static String replaceString(String input, char findChar, String replaceHere) {

	 StringBuffer output = new StringBuffer();

     char[] valChar = input.toCharArray();

	 for(int i=0; i<valChar.length; i++) {

		 if(valChar[i] == findChar) {
	           output.append(replaceHere);
	     } else {
	           output.append(valChar[i]);
	     }
	 }

	 return output.toString();
	}

	/**
	 * Doubles single quotes so the value can be placed inside a quoted SQL literal.
	 */
	private static String quoteLiteral(String value) {

	    return value == null ? null : replaceString(value, '\'', "''");
	}

	private static void testReplaceString() {

	    System.out.println(DriverUtils.replaceString("<pref is='abc' qo='def'/>", '\'', "''"));
	}
}
