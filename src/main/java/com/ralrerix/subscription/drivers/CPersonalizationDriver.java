/*
 * Serves the personalization calls of the subscription system, each named by an APIName, and
 * returns each result as an XML string. Execute parses the incoming TS_XML into an array of maps,
 * picks the handler whose name matches APIName from a registry built once by reflection, and
 * passes it that array. Every handler reads session values through remapSession on the first map,
 * binds map entries into named queries run by one shared IRetrieve for the session's site, and
 * builds an XML reply with StringBuffer. Preference objects longer than one column's width are
 * written as numbered chunks and joined again on read. Most failures come back as error XML
 * instead of exceptions.
 */
package com.ralrerix.subscription.drivers;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.configsql.ActionInfo;
import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.db.SubBatch;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.session.ISessionManager;
import com.ralrerix.subscription.session.SessionInfo;
import com.ralrerix.subscription.utils.DBUtils;
import com.ralrerix.subscription.utils.DriverUtils;
import com.ralrerix.subscription.utils.ElementParser;
import com.ralrerix.subscription.utils.XMLParser;
import com.ralrerix.subscription.utils.XMLParserFactory;
import com.ralrerix.subscription.utils.XMLWriter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.RowSet;

/**
 * Dispatches by reflection, so any public or protected static method taking a single Map[] becomes
 * callable by its own name, and renaming or changing the signature of such a method changes what
 * callers can reach.
 */
public class CPersonalizationDriver extends CDriver
{
    public static final String ERR_SQL_NOT_FOUND     = "The sql requested for the opertation could not be found";
    public static final String ERR_EMPTY_DEFINITION  = "The definition for the object was empty";
    
    /**
     * Set once in the static block and shared by every handler. If RetrieveFactory throws there,
     * it stays null and each later query fails.
     */
    private  static IRetrieve  retriever  = null;   
    private  static ISessionManager session = null;  
    /**
     * Maps a method name to its reflective Method. It is filled only in the static block, so the
     * map is read-only after class loading.
     */
    protected static Map methods = new HashMap();        
    /**
     * Chunk length passed to remapChunks when saving preference objects. The smaller value below
     * replaces it when the action platform for savePreferenceObject is TERADATA.
     */
    static final int CHUNK_SIZE = 1330;
    static final int CHUNK_SIZE_TERADATA = 250;
    
    static {
        try {
            // getDeclaredMethods covers only this class, so static handlers inherited from CDriver
            // are not registered here.
            Method methodList[] = CPersonalizationDriver.class.getDeclaredMethods();
            for( int i = 0; i < methodList.length; ++i ) {
                Method m = methodList[ i ];
                int mod = m.getModifiers();
                // Qualifies a method only when it is static, public or protected, and has exactly
                // one parameter of type Map[]. deletePreferenceObject (one Map), getXMLResponse
                // and remapChunks therefore stay unreachable through Execute. Overloads sharing a
                // name would replace each other in the map.
                if( ( Modifier.isProtected( mod ) || Modifier.isPublic( mod ) ) && Modifier.isStatic( mod ) && m.getParameterTypes().length == 1 && m.getParameterTypes()[ 0 ] == Map[].class ) {
                    methods.put( m.getName(), m );
                }
            }
            // Runs after registration, so the registry is already complete even when this call
            // throws and only the stack trace is printed.
            retriever = RetrieveFactory.instance( 0 );
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Lets the CDriver base resolve names against this class's registry instead of its own.
     */
    @Override
    protected Method getMethod( String methodName ) {
        return ( Method )methods.get( methodName );
    }
    
    /**
     * Returns the parse error message if TS_XML cannot be parsed. An APIName with no registered
     * handler gives a null Method whose invoke throws, and any handler exception likewise ends as
     * the 0x172 error XML carrying the method name.
     */
    @SuppressWarnings("unchecked")
	public String Execute(Properties params) {
    	XMLParser p = XMLParserFactory.instance(XMLParserFactory.TYPE_INPUT);
    	String xml = params.getProperty("TS_XML");
    	
    	Map[] map = null;
    	try {
    		map = p.parse(xml);                	     
    	}catch (SubscriptionException s) {
    		return s.getMessage();
    	}
    	
    	// The handler name is read only from the first map. The whole array, including that first
    	// map, is still passed to the handler.
    	String sMethodName = (String)map[0].get("APIName");
    	
    	Method m = (Method)methods.get(sMethodName);
    	
    	String retVal = "";
    	try {          
    		// The handlers are static, so the target is null. The array is wrapped in an Object[]
    		// so that it arrives as the single Map[] argument instead of being spread as varargs.
    		retVal = (String)m.invoke(null, new Object[]{map});      			
    	}catch (Exception e) {
    		e.printStackTrace();
    		retVal = SubscriptionException.generateXML("0x172", new String[]{sMethodName});
    	}
    	return retVal;
    }    
    
    /**
     * Lists the questions of a publication.
     */
    public static String getQuestionsForPublication(Map[] m) {
    	// queryName and detailsQuery are never read. The reply is one self-closing question
    	// element per unique question, numbered in the order of the sequenced map.
    	StringBuffer respXML = new StringBuffer();
        String queryName = "", detailsQuery = "";
        
        logger.write(Level.INFO, "0x174",
        		new String[] {"getQuestionsForPublication",
        		CPersonalizationDriver.class.getName()});
        
        try {
            SessionInfo info = remapSession( m[ 0 ] );
	        RowSet rs = null;  
	        Map rsMap  = null;
	        
	        // The query binds both a fixed system locale and the session user's locale. These are
	        // written into the caller's first map, so later reads of m[0] see them.
	        m[0].put("SYSTEM_LOCALE_ID", "FBBF7C1E37EC11D4887C00C04F48F8FD");
	        m[0].put("USER_LOCALE_ID", info.localeID);
	        
	        rs = retriever.executeQuery("getQuestionsForPublication", m[0], info.siteID);
	        respXML.append("<mi><in>");
            Map CSVMap = null;
            String[] sortByKeysRS = {"id", "des", "id", "n", "ct", "mdt"};
            String[] sortByKeysRSValues = {"MR_DEPN_OBJID", "MR_COMMENT_VAL", "MR_DEPN_OBJID", "MR_OBJECT_NAME", "MR_CREATED_TIME", "MR_MOD_TIME"};            
            // getUniqueComments reduces the rows by question id using the user's locale, and
            // genericSequencer turns each entry into an attribute string. Each short name in
            // sortByKeysRS is paired by position with the column in sortByKeysRSValues.
            CSVMap = DriverUtils.genericSequencer(DriverUtils.getUniqueComments(rs, info.localeID, "MR_DEPN_OBJID", "MR_COMMENT_VAL"), sortByKeysRS, sortByKeysRSValues, true);
                        
            Set ks = CSVMap.keySet();
            Iterator iter = ks.iterator();
            rsMap = CSVMap;
	        String objectInfo = null;
            // qoin numbers the questions from 1 in iteration order. With three questions the
            // values are 1, 2 and 3.
            int qoin = 1;
            while(iter.hasNext()) {
                String key = (String) iter.next();
                objectInfo = (String) rsMap.get(key);
                // objectInfo is already a string of attributes and is placed into the element
                // unchanged.
                respXML.append("<oi tp='5' " + "qoin='" + qoin + "' " + objectInfo + " />");
                qoin++;
            }
            respXML.append("</in></mi>");
            return respXML.toString();
        }
        catch (SubscriptionException se) {
            return se.getMessage();
        }
        catch (SQLException e) {
            e.printStackTrace();
            logger.write(Level.SEVERE, "0x006",
            		new String[] {"getQuestionsForPublication",
            		Integer.toString(e.getErrorCode()), e.getMessage()});
            return SubscriptionException.generateXML("0x006",
            		new String[] {"getQuestionsForPublication",
            		Integer.toString(e.getErrorCode()), e.getMessage()});
        }
    }

    
    /**
     * Lists the questions of a publication together with their profiles.
     */
    public static String getQuestionsAndProfilesForPublication(Map[] m) {
    	// Uses the same question query and sequencing as getQuestionsForPublication, then nests
    	// each question's profiles inside its element, so its elements are not self-closing.
    	StringBuffer respXML = new StringBuffer();
    	String queryName = "", detailsQuery = "";
        
        logger.write(Level.INFO, "0x174",
        		new String[] {"getQuestionsAndProfilesForPublication",
        		CPersonalizationDriver.class.getName()});
        
        try {
            SessionInfo info = remapSession( m[ 0 ] );
	        RowSet rs = null;  
	        Map rsMap  = null;
	        
	        m[0].put("SYSTEM_LOCALE_ID", "FBBF7C1E37EC11D4887C00C04F48F8FD");
	        m[0].put("USER_LOCALE_ID", info.localeID);
	        
	        rs = retriever.executeQuery("getQuestionsForPublication", m[0], info.siteID);
	        respXML.append("<mi><in>");
            Map CSVMap = null;
            String[] sortByKeysRS = {"id", "des", "id", "n", "ct", "mdt"};
            String[] sortByKeysRSValues = {"MR_DEPN_OBJID", "MR_COMMENT_VAL", "MR_DEPN_OBJID", "MR_OBJECT_NAME", "MR_CREATED_TIME", "MR_MOD_TIME"};
            
            CSVMap = DriverUtils.genericSequencer(DriverUtils.getUniqueComments(rs, info.localeID, "MR_DEPN_OBJID", "MR_COMMENT_VAL"), sortByKeysRS, sortByKeysRSValues, true);
            // An empty result returns the bare envelope at once. comma_seperate below requires at
            // least one key.
            if(CSVMap.size() == 0) {
                logger.write(Level.INFO, "0x1B6");
                respXML.append("</in></mi>");
                return (respXML.toString());
            }
            
            // Turns the question ids into a quoted list such as 'q1','q2' and stores it under
            // QUESTION_OBJECT_IDS in the caller's map for the profile query.
            String CSV = comma_seperate(CSVMap);
            m[0].put("QUESTION_OBJECT_IDS", CSV);
            
            Map CSV_question_profile = null;
            // Yields question id to profile elements. Questions that have no profile rows have no
            // entry.
            CSV_question_profile = question_profile_CSV(retriever.executeQuery("getProfilesForQuestion", m[0], info.siteID));
            Set ks = CSVMap.keySet();
            Iterator iter = ks.iterator();
            rsMap = CSVMap;
            String key;
	        String objectInfo = null;
            while(iter.hasNext()) {         
                key = (String) iter.next();
                objectInfo = (String) rsMap.get(key);
                respXML.append("<oi tp='5' " + objectInfo + " >");
                // Only questions with profiles get an inner mi element. The others are written as
                // an empty oi.
                if(CSV_question_profile.containsKey(key)) {
                    respXML.append("<mi>");
                    respXML.append(CSV_question_profile.get(key));
                    respXML.append("</mi>");
                }
                respXML.append("</oi>");
            }
            respXML.append("</in></mi>");
            return (respXML.toString());
            
        }		
        catch (SubscriptionException se) {
            return se.getMessage();
        }
        catch (SQLException e){
			logger.write(Level.SEVERE, "0x006",
					new String[] {"getQuestionsAndProfilesForPublication",
					Integer.toString(e.getErrorCode()), e.getMessage()});
			return SubscriptionException.generateXML("0x006",
					new String[] {"getQuestionsAndProfilesForPublication",
					Integer.toString(e.getErrorCode()), e.getMessage()});
		}
    }
    
    /**
     * Lists the questions of a subscription set with type, display setting and profiles. The
     * question ids come from the subset's stored properties when CSubscription2Driver finds them,
     * and otherwise from the object repository, in which case each question's type is worked out
     * from its stored values.
     */
    public static String getQuestionsAndProfilesForSubscriptionSet(Map[] m) {
    	
    	StringBuffer respXML = new StringBuffer();
    	String queryName = "", detailsQuery = "";
    	StringBuffer questionIDList = new StringBuffer();
    	HashMap questionProps = new HashMap();
        
        logger.write(Level.INFO, "0x174",
        		new String[] {"getQuestionsAndProfilesForSubscriptionSet",
        		CPersonalizationDriver.class.getName()});
        
        try {
            SessionInfo info = remapSession( m[ 0 ] );
	        RowSet rs = null;  
           
	        // getValue reads SUB_SET_ID and SERVICE_ID from the request. questionProps and
	        // questionAttr are filled by getSubsetProps when it returns true.
	        String subsetID = getValue(m[0], "SUB_SET_ID");
	        String serviceID = getValue(m[0], "SERVICE_ID");

	        Map SSQuestions  = null;
	        Map rsMap  = null;
	        HashMap subsetProps = new HashMap();
	        List questionAttr = new ArrayList();
	        
	        boolean propertiesExist = false;
	        if(CSubscription2Driver.getSubsetProps(info.siteID, serviceID, subsetID, questionProps, questionAttr, subsetProps)) {
	        	propertiesExist = true;
	        	Iterator actualQuestionIDIter = questionAttr.iterator();
	        	if(actualQuestionIDIter.hasNext()) {
	        		// Builds a comma-separated quoted list, for example 'a', 'b', with quotes
	        		// inside an id doubled by quoteLiteral.
	        		questionIDList.append(quoteLiteral((String)actualQuestionIDIter.next()));
	        		while(actualQuestionIDIter.hasNext()) {
	        			questionIDList.append(", "+quoteLiteral((String)actualQuestionIDIter.next()));
	        		}	    
	        	}
	        } else {
	        	logger.write(Level.INFO, "0x1B8",
	        			new String[] {subsetID, info.siteID});
	        	
	        	// Fallback path taking the ids from the first column of each row. The list and
	        	// questionAttr are filled in the same order.
	        	ResultSet questionsIter = retriever.executeQuery("getSubSetQuestionsFromOR", m[0], info.siteID);
	        	if(questionsIter.next()) {
	        		questionIDList.append(quoteLiteral(questionsIter.getString(1)));
	        		questionAttr.add(questionsIter.getString(1));
	        		while(questionsIter.next()) {
	        			questionIDList.append(", "+quoteLiteral(questionsIter.getString(1)));
	        			questionAttr.add(questionsIter.getString(1));
	        		}
	        	}            

	        }
	        
	        // Without any question id the empty envelope is returned. The missing ids are logged
	        // at INFO when the subset had properties and at WARNING when they came from the
	        // fallback query.
	        if(questionIDList.length() == 0) {
                logger.write(propertiesExist ? Level.INFO : Level.WARNING, "0x1B7");
	        	return "<mi><in></in></mi>";
	        }
	        // Stored in the caller's first map so the value, type, name and profile queries below
	        // can bind it.
	        m[0].put("QUESTION_OBJECT_IDS", questionIDList.toString());
	        /**
	         *for each questionID, set a QUESTION_TYPE property which is "2" for slicing and "0" for others
	         */
	        if(!propertiesExist) {
	        	StringBuffer questionID = new StringBuffer();
	        	String oldquesID = null;
	        	// Rows must arrive grouped by question id in column 1. Column 2 values of one
	        	// group are joined after trimMIME, and when the id changes, the finished group is
	        	// tested with isSlicingQuestion and the type of the previous id is stored as "2"
	        	// for slicing or "0" otherwise. The last group is stored after the loop.
	        	ResultSet rsQIter = executeQuery("getSubSetQuestionValuesFromOR",m[0],info.siteID);	        	
	        	while(rsQIter.next()) {
	        		String quesID = rsQIter.getString(1);
	        		if(quesID.equals(oldquesID)) {
	        			questionID.append(DriverUtils.trimMIME(rsQIter.getString(2)));
	        		} else {
	        			if(CSiteInfoDriver.isSlicingQuestion(questionID.toString())) {
	        				questionProps.put(oldquesID+"." + "QUESTION_TYPE", "2"); //slicing question
	        			} else {
	        				questionProps.put(oldquesID+"." + "QUESTION_TYPE", "0"); //normal question
	        			}
	        			questionID = new StringBuffer();
	        			questionID.append(DriverUtils.trimMIME(rsQIter.getString(2)));
	        		}
	        		oldquesID = quesID;
	        	}
	        	//check if you got the last row
	        	if(CSiteInfoDriver.isSlicingQuestion(questionID.toString())) {
    				questionProps.put(oldquesID+"." + "QUESTION_TYPE", "2"); //slicing question
    			} else {
    				questionProps.put(oldquesID+"." + "QUESTION_TYPE", "0"); //normal question
    			}
	        }
	        SSQuestions = new HashMap();
	        m[0].put("SYSTEM_LOCALE_ID", "FBBF7C1E37EC11D4887C00C04F48F8FD");
	        m[0].put("USER_LOCALE_ID", info.localeID);
	  
	        // This query is keyed by MR_OBJECT_ID, unlike the publication query, and adds isid
	        // from MR_DEPN_OBJID to each question's attributes.
	        rs = retriever.executeQuery("getQuestionsForSubscriptionSet_getQuestionNameAndDesc", m[0],info.siteID);
	        respXML.append("<mi><in>");
            Map CSVMap = null;
            String[] sortByKeysRS = {"id", "des", "id", "n", "ct", "mdt", "isid"};
            String[] sortByKeysRSValues = {"MR_OBJECT_ID", "MR_COMMENT_VAL", "MR_OBJECT_ID", "MR_OBJECT_NAME", "MR_CREATED_TIME", "MR_MOD_TIME", "MR_DEPN_OBJID"};
            
            CSVMap = DriverUtils.genericSequencer(DriverUtils.getUniqueComments(rs, info.localeID, "MR_OBJECT_ID", "MR_COMMENT_VAL"), sortByKeysRS, sortByKeysRSValues, true);
            
            // Runs with the QUESTION_OBJECT_IDS list set above, so only questions of this set get
            // profiles.
            Map CSV_question_profile = question_profile_CSV(retriever.executeQuery("getProfilesForQuestion", m[0], info.siteID));
            Set ks = CSVMap.keySet();
            Iterator iter = ks.iterator();
            rsMap = CSVMap;
            String key;
	        String objectInfo = null;
            
            while(iter.hasNext()) {  
                key = (String) iter.next();
                objectInfo = (String) rsMap.get(key);
                // Types come from either the subset properties or the fallback loop, both stored
                // under the key id.QUESTION_TYPE.
                String questionType = getValue(questionProps, key+"." + "QUESTION_TYPE");
                String dispProp = (String)questionProps.get(key+"."+"DISPLAY_PROPS");
                // A missing or empty DISPLAY_PROPS entry becomes "2".
                if(dispProp == null || dispProp.equals("")) {
                	dispProp = "2";
                }
                respXML.append("<oi tp='5' qtp='" + questionType + "' " + " disp='" +
                			dispProp + "' " + objectInfo + ">");  
                if(CSV_question_profile.containsKey(key)) {
                    respXML.append("<mi>");
                    respXML.append(CSV_question_profile.get(key));
                    respXML.append("</mi>");
                }
                respXML.append("</oi>");
                
            }    		
    		respXML.append("</in></mi>");
        	return (respXML.toString());            
        }
        catch(SubscriptionException se) {
            return se.getMessage();
        }
        catch(SQLException e){
			logger.write(Level.SEVERE, "0x006",
					new String[] {"getQuestionsAndProfilesForSubscriptionSet",
					Integer.toString(e.getErrorCode()), e.getMessage()});
			return SubscriptionException.generateXML("0x006",
					new String[] {"getQuestionsAndProfilesForSubscriptionSet",
					Integer.toString(e.getErrorCode()), e.getMessage()});
		}        
    }
    
    /**
     * Runs two batch deletes over every map in order, first the preference objects and then the
     * subscription preferences. The success XML is returned only when neither throws, and a
     * failure returns the exception's toString.
     */
    public static String deleteSubscriptionPersonalization(Map[] m) {
        logger.write(Level.INFO, "0x174",
        		new String[] {"deleteSubscriptionPersonalization",
        		CPersonalizationDriver.class.getName()});
        try {
        	SessionInfo info = remapSession( m[ 0 ] );
            IRetrieve retManager = null;
            retManager = RetrieveFactory.instance(0);
             int[] num = retManager.executeBatch("deleteSubscriptionPersonalization_prefObjs", m, info.siteID);
             num = retManager.executeBatch("deleteSubscriptionPersonalization_subPref", m, info.siteID);        
        }
        catch (SubscriptionException e) {
          
        	return e.toString();
        }
        return "<mi><er id='0' des=''/></mi>";
    }
    
    /**
     * Takes a single map, so the static registry skips it and it is reached only by direct Java
     * calls. Any failure propagates to the caller.
     */
    public static void deletePreferenceObject(Map m) throws SubscriptionException{ 
        logger.write(Level.INFO, "0x174",
        		new String[] {"deletePreferenceObject",
        		CPersonalizationDriver.class.getName()});
        SessionInfo info = remapSession( m );

        IRetrieve retManager = null;
        retManager = RetrieveFactory.instance(0);
        retManager.executeUpdate("deletePreferenceObjects", m, info.siteID);
        
        
    }
    
    /**
     * Looks up the question to information source pairs for the request, then fetches the
     * question, information source module and information source definitions for those ids and
     * merges them through getXMLResponse. The variables xmlResp and info are never read.
     */
    public static String getDetailsForQuestions(Map[] m) throws SubscriptionException {             
        StringBuffer xmlResp = new StringBuffer(1024);
        
        String info = "";
        
        logger.write(Level.INFO, "0x174",
        		new String[] {"getDetailsForQuestions",
        		CPersonalizationDriver.class.getName()});
        
        try {
        	SessionInfo remappedInfo = remapSession( m[ 0 ] );
        	String siteID = remappedInfo.siteID;
	    	//Get QuestionObjectID  -  InformationSourceID map and and objectDefinition maps
			ResultSet rs = executeQuery("getDetailsForQuestions_getPair",m[0],siteID);
			// Keyed by question object id with the information source id as value. The three
			// definition lookups below all derive their ids from it.
			Map QOISMap = getQuestionISMap(rs);
			Map QODefinitionMap = getQuestionObjectMap(QOISMap,siteID);
			Map ISMDefinitionMap = getISMDefinitionMap(QOISMap,siteID); // Map of ISId and ISM_Definition
			Map ISDefinitionMap = getISDefinitionMap(QOISMap,siteID); // Map of ISId and IS_Definition
	        
			return getXMLResponse(ISMDefinitionMap, QODefinitionMap, QOISMap, ISDefinitionMap);
        }
            catch (SubscriptionException e) {
            return e.getMessage();
        }
        catch (SQLException e) {
        	logger.write(Level.SEVERE, "0x006",
        			new String[] {"getDetailsForQuestions",
        			Integer.toString(e.getErrorCode()), e.getMessage()});
            return SubscriptionException.generateXML("0x006",
            		new String[] {"getDetailsForQuestions",
            		Integer.toString(e.getErrorCode()), e.getMessage()});
        }
        }
    	
    /**
     * Concatenates the chunks of each preference object into one element. Rows are expected to be
     * grouped by id in column 1 with the chunks in column 2 in order. For rows (p1,"[ab]"),
     * (p1,"[cd]"), (p2,"x") the reply holds p1 with abcd and p2 with x.
     */
    public static String getPreferenceObjects(Map[] m) {
    	StringBuffer xmlResp = new StringBuffer();
        
        logger.write(Level.INFO, "0x174",
        		new String[] {"getPreferenceObjects",
        		CPersonalizationDriver.class.getName()});
        try {
            SessionInfo info = remapSession( m[ 0 ] );
        	ResultSet rs = null;
	        rs = retriever.executeQuery("getPreferenceObjects", m[0], info.siteID);
	        xmlResp.append("<mi><in>");
	        
	        // With no rows the reply is just the empty in element.
	        if(rs.next()) {
                String oldPrefID = rs.getString(1);
                String newPrefID = oldPrefID;
                
                // getChunk strips one pair of surrounding brackets from each stored chunk before
                // it is appended.
                xmlResp.append("<oi tp='5' id='" + oldPrefID + "'>" + getChunk(rs.getString(2)));
                while(rs.next()) {
                    newPrefID = rs.getString(1);
                    String prefData = rs.getString(2);
                    // A new id closes the open element and opens the next one, so each id gets one
                    // element only if its rows are adjacent.
                    if(newPrefID.equals(oldPrefID))
                        xmlResp.append(getChunk(prefData));
                    else
                        xmlResp.append("</oi><oi tp='5' id='" + newPrefID + "'>" + getChunk(prefData));
                    oldPrefID = newPrefID;
                    
                }
                // Closes the element left open for the last id.
                xmlResp.append("</oi>");
            }
            
            xmlResp.append("</in></mi>");
        }
        catch (SubscriptionException e) {
            return e.getMessage();
        }
        catch (SQLException e) {
            logger.write(Level.SEVERE, "0x006",
            		new String[] {"getPreferenceObjects",
            		Integer.toString(e.getErrorCode()), e.getMessage()});
            return SubscriptionException.generateXML("0x006",
            		new String[] {"getPreferenceObjects",
            		Integer.toString(e.getErrorCode()), e.getMessage()});
        }
        return xmlResp.toString();
    }

    /**
     * Groups personalization rows into one sub element per MR_SUB_GUID and writes each row as a
     * per element. Rows of the same subscription must be adjacent, because a change of id always
     * closes the current sub.
     */
    public static String getSubscriptionPersonalization(Map[] m) {
    	StringBuffer xmlResp = new StringBuffer();
        
        logger.write(Level.INFO, "0x174",
        		new String[] {"getSubscriptionPersonalization",
        		CPersonalizationDriver.class.getName()});
        
        try {
        	SessionInfo info = remapSession( m[ 0 ] );
        	ResultSet rs = null;
        	String prevSubID = "";
	        
	        rs = retriever.executeQuery("getSubscriptionPersonalization", m[0], info.siteID);
	        xmlResp.append("<mi><subs>");
	        
	        Map rsHash = null;
	        String key = "";
	        // No rows leaves an empty subs element.
	        if(rs.next()) {
               		String oldSubGUID = rs.getString("MR_SUB_GUID");
					xmlResp.append("<sub id='" + rs.getString("MR_SUB_GUID") + "'>");
					xmlResp.append("<per uf='" + rs.getString("MR_USER_PREF") + 
						"' isid='" + rs.getString("MR_INFOSOURCE_ID") + 
						"' qoid='" + rs.getString("MR_QUES_OBJ_ID") + 
						"' poid='" + rs.getString("MR_PREF_OBJ_ID") + "' />");
                while(rs.next()) {
						// Compares against the last opened id, not the first, so each run of equal
						// ids shares one sub element.
						if(!oldSubGUID.equals(rs.getString("MR_SUB_GUID"))){
							oldSubGUID = rs.getString("MR_SUB_GUID");
							xmlResp.append("</sub>");
               				xmlResp.append("<sub id='" + rs.getString("MR_SUB_GUID") + "'>");
	               		}
							xmlResp.append("<per uf='" + rs.getString("MR_USER_PREF") + 
								"' isid='" + rs.getString("MR_INFOSOURCE_ID") + 
								"' qoid='" + rs.getString("MR_QUES_OBJ_ID") + 
								"' poid='" + rs.getString("MR_PREF_OBJ_ID") + "' />");
                    }
				// Closes the sub left open for the final id.
				xmlResp.append("</sub>");
            }
            
            xmlResp.append("</subs></mi>");
        }
        catch (SubscriptionException e) {
            return e.getMessage();
        }
        catch (SQLException e) {
            logger.write(Level.SEVERE, "0x006",
            		new String[] {"getSubscriptionPersonalization",
            		Integer.toString(e.getErrorCode()), e.getMessage()});
            return SubscriptionException.generateXML("0x006",
            		new String[] {"getSubscriptionPersonalization",
            		Integer.toString(e.getErrorCode()), e.getMessage()});
        }
        return xmlResp.toString();
    }

	/**
	 * Writes every map of the request in one batch against the site from the first map's session.
	 * Success XML is built only after the batch returns.
	 */
	public static String saveSubscriptionPersonalization(Map[] m) {
		StringBuffer xmlHeader = new StringBuffer();
		
		logger.write(Level.INFO, "0x174",
        		new String[] {"saveSubscriptionPersonalization",
        		CPersonalizationDriver.class.getName()});
		try {
			SessionInfo info = remapSession( m[ 0 ] );
			retriever.executeBatch("saveSubscriptionPersonalization", m, info.siteID);
			xmlHeader.append("<mi>");
			xmlHeader.append("<er id='0' desc=''/>");
			xmlHeader.append("</mi>");
		}
		catch(SubscriptionException e) {
			return e.getMessage();
		}
		
		return xmlHeader.toString();
	}
    
    /**
     * Finds the questions for the device matched by the address in the request and describes them
     * with the same XML as getDetailsForQuestions. All exceptions, including SQL ones, are
     * rethrown as a 0x007 SubscriptionException.
     */
    public static String getPromptForSubscription(Map[] m) throws SubscriptionException {                
        try {
        	StringBuffer xmlResp = new StringBuffer(1024);
        	remapSession( m[ 0 ] );
        	// The site is read from SITE_ID after remapSession, not from the returned SessionInfo.
        	String siteID = (String)m[0].get("SITE_ID");
        	
        	ResultSet rsDevices = executeQuery("getDevicesForAddress",m[0],siteID);
        	Map deviceIDS  = new HashMap();
        	// Only the first device row is used. With no device the bind map stays empty and the
        	// question query runs without bindings.
        	if(rsDevices.next()) {
        		deviceIDS.put("DEVICE_ID", rsDevices.getString(1));
        		deviceIDS.put("SERVICE_ID", (String)m[0].get("SERVICE_ID"));
        		deviceIDS.put("SITE_ID", siteID);
        	}
        		
        	// Goes through the class's executeQuery helper, which uses the shared retriever.
        	ResultSet rs = executeQuery("getQuestionsForSubscription",deviceIDS,siteID);
        	
        	//Get QuestionObjectID  -  InformationSourceID map and and objectDefinition maps
        	Map QOISMap = getQuestionISMap(rs);
        	Map QODefinitionMap = getQuestionObjectMap(QOISMap,siteID);
        	Map ISMDefinitionMap = getISMDefinitionMap(QOISMap,siteID);
        	Map ISDefinitionMap = getISDefinitionMap(QOISMap,siteID); // Map of ISId and IS_Definition
        	
        	return getXMLResponse(ISMDefinitionMap, QODefinitionMap, QOISMap, ISDefinitionMap);
        	
        } catch(Exception e) {
        	// Wraps the original exception's text together with the method and class name.
        	throw new SubscriptionException("0x007",new String[]{e.toString(),
        			"getPromptForSubscription", "CPersonalizationDriver"});
        }
    }
    
    /**
     * Builds two sections. in holds one tp='6' element per information source with its module and
     * source properties, and qos holds one tp='5' element per question with its source id, a qoin
     * from 1 upward and its definition. A definition missing its expected element makes extract*
     * throw.
     */
    public static String getXMLResponse(Map ISMDefinitionMap, Map QODefinitionMap, Map QOISMap, Map ISDefinitionMap) throws SubscriptionException, SQLException{
    	StringBuffer retValue = new StringBuffer();
        retValue.append("<mi>");
        retValue.append("<in>");
        int qoin = 1;   	
        
        // Iterates the keys of the information source definition map, so a source whose definition
        // row is missing is left out of in.
        Set ks = ISDefinitionMap.keySet();
        Iterator iter = ks.iterator();
        while(iter.hasNext()) {
            String key = (String) iter.next();
            retValue.append("<oi tp='6' id='" + key + "'>");
            retValue.append("<prs>");
            retValue.append(extractISMInfo(DriverUtils.getStringValue(ISMDefinitionMap, key)));
            retValue.append(extractISInfo(DriverUtils.getStringValue(ISDefinitionMap, key)));
            retValue.append("</prs>"); 
            retValue.append("</oi>"); 
            
        }
        retValue.append("</in>"); 
        retValue.append("<qos>");
    	
        ks = QOISMap.keySet();
        iter = ks.iterator();
        while(iter.hasNext()) {
            String key = (String) iter.next();
            // isid is the value from the question to source map, so a question is listed even if
            // its source was left out above.
            retValue.append("<oi tp='5' qoin='" + qoin + "' id='" + key + "' isid='" + DriverUtils.getStringValue(QOISMap, key) + "'>");
            retValue.append("<prs><pr n='definition'>" + extractQuestionInfo(DriverUtils.getStringValue(QODefinitionMap, key)) + "</pr></prs></oi>");
            qoin++;
        }
        
        retValue.append("</qos>");
	    retValue.append("</mi>");
	    
	    return retValue.toString();
        
    }
    
    /**
     * Returns the text of the first qo_definition element in the definition. An empty parse result
     * throws 0x1B1.
     */
    protected static String extractQuestionInfo(String definition) throws SubscriptionException{
        HashMap[] htQuesHash = null;
        ElementParser p = new ElementParser();
        htQuesHash = p.parse(definition, "qo_definition", false);
        if(htQuesHash.length > 0)
            return (String)htQuesHash[0].get("qo_definition");
        else
            throw new SubscriptionException("0x1B1");
    }
    
    /**
     * Turns the first ism_definition element into three pr elements for the admin progid, the
     * execution progid and the module type. A missing element throws 0x1B2.
     */
    protected static String extractISMInfo(String definition) throws SubscriptionException{
        StringBuffer ISMInfo = new StringBuffer(256);
        ElementParser p = new ElementParser();
        HashMap[] htISMHash = null;
        htISMHash = p.parse(definition, "ism_definition", false);
        if(htISMHash.length > 0) {
            // Values are inserted without escaping, and a missing child key appears as the text
            // null.
            ISMInfo.append("<pr n='ISM_admin_progid' v='"+htISMHash[0].get("admin_progid")+"'/>");
            ISMInfo.append("<pr n='ISM_execution_progid' v='"+htISMHash[0].get("execution_progid")+"'/>");
            ISMInfo.append("<pr n='ISM_type' v='"+htISMHash[0].get("information_source_module_type")+"'/>");
        }
        else
            throw new SubscriptionException("0x1B2");
        
        return ISMInfo.toString();
    }
    
    /**
     * Wraps the first is_definition element's text in a pr named connInfo. A missing element
     * throws 0x1B3.
     */
    protected static String extractISInfo(String definition) throws SubscriptionException{
        ElementParser p = new ElementParser();
        HashMap[] htISHash = p.parse(definition, "is_definition", false);
        if(htISHash.length > 0)
            return (new StringBuffer()).append("<pr n='connInfo'>").append((String)htISHash[0].get("is_definition")).append("</pr>").toString();
        else
            throw new SubscriptionException("0x1B3");
    }
    
    /**
     * Prints every key and value to standard output. Each value is cast to String, so a non-string
     * value throws ClassCastException.
     */
    private void debugPrintHashMap(Map rsHash) {
        
        System.out.println("--------------Printing Hashmap-------------");
        Set ks = rsHash.keySet();
        Iterator iter = ks.iterator();
        
        while(iter.hasNext())
        {
            String key = (String) iter.next();
            String val = (String) rsHash.get(key);
            System.out.println();
            System.out.print("Key: " + key + " Value: " + val);
            System.out.println();
            
        }
        System.out.println("-------------Done Printing Hashmap-----------");
        
        
    }
    
    
    /**
     * Fetches question definitions for every key of the map in one query, binding the quoted list,
     * for example 'q1','q2', as QUESTION_OBJECT_ID.
     */
    public static Map getQuestionObjectMap(Map questionISMap,String siteID) throws SubscriptionException, SQLException {
        DBUtils dbUtils = new DBUtils();
        String queryName = "getQuestionDefinition";
        String fieldQOID = "QUESTION_OBJECT_ID";
        
        StringBuffer quoted_question_object_ids = toStringBuffer(questionISMap.keySet());
        Map bindMap = new HashMap();
        bindMap.put(fieldQOID, quoted_question_object_ids.toString());
        ResultSet rs = executeQuery(queryName, bindMap,siteID);
        return DBUtils.getObjectDefinitionMap(rs);
    }
    
    
    /**
     * Reads the pairs by column label. If a question id repeats, the later row's source id
     * replaces the earlier one.
     */
    public static Map getQuestionISMap(ResultSet rs)  throws SQLException{
        String MR_INFOSOURCE_ID = "INFORMATIONSOURCEID";
        String MR_QUES_OBJ_ID = "QUESTIONOBJECTID";
        Map questionISMap = new HashMap();
        String isid = null, quesid = null;
        while(rs.next()) {
            isid = rs.getString(MR_INFOSOURCE_ID);
            quesid = rs.getString(MR_QUES_OBJ_ID);
            questionISMap.put(quesid,isid);
        }
        return questionISMap;
    }
    
    /**
     * Prints the remaining rows of the result set and then tries to move back to the first row. It
     * throws 0x1B4 when the cursor is already past the end, and first() needs a scrollable result
     * set.
     */
    protected static  void debugPrintRowSet(ResultSet rs) throws SubscriptionException, SQLException {
        if(rs.isAfterLast())
            throw new SubscriptionException("0x1B4");
        
        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();
        while(rs.next())
        {
            for(int i=1; i<=cols; i++) {
                System.out.print("The column " + rsmd.getColumnName(i) + " value is " + rs.getString(i) + " ");
            }
            System.out.println();
            
        }
        if(!rs.first()) {
            System.out.println("Could not move to first row");
        }
    }
    
    /**
     * Queries module definitions once per distinct information source id and keys the result by
     * IS_ID with ISM_DEFINITION as value.
     */
    public static Map getISMDefinitionMap(Map questionISMap, String siteID) throws SubscriptionException, SQLException {
        ResultSet rs = null;
        DBUtils dbUtils = new DBUtils();
        String queryName = "getInformationSourceModuleDefinitionForIS";
        String keyISID = "IS_ID";
        String fieldDefValue = "ISM_DEFINITION";
        
        
        // Distinct values collapse repeated sources, so two questions sharing source s1 bind 's1'
        // only once.
        StringBuffer quoted_ISIDs  = toStringBuffer(getDistinctValues(questionISMap));
        Map bindMap = new HashMap();
        bindMap.put("INFORMATION_SOURCE_ID", quoted_ISIDs.toString());
        rs = executeQuery(queryName, bindMap,siteID);
        return DBUtils.getObjectDefinitionMap(rs, keyISID, fieldDefValue);
    }
    
    /**
     * Same distinct-source binding as getISMDefinitionMap, but bound as INFO_SOURCE_ID and read
     * with the default column layout of getObjectDefinitionMap.
     */
    public static Map getISDefinitionMap(Map questionISMap, String siteID) throws SubscriptionException, SQLException {
        ResultSet rs = null;
        DBUtils dbUtils = new DBUtils();
        String queryName = "getDetailsForQuestions_getInformationSourceDefinition";
        String fieldName = "INFO_SOURCE_ID";
        
        
        
        StringBuffer quoted_ISIDs  = toStringBuffer(getDistinctValues(questionISMap));
        Map bindMap = new HashMap();
        bindMap.put(fieldName, quoted_ISIDs.toString());
        rs = executeQuery(queryName, bindMap,siteID);
        return DBUtils.getObjectDefinitionMap(rs);
    }
    
    /**
     * Returns the map's values as a HashSet, so duplicates collapse and the order is not
     * preserved.
     */
    private static Set getDistinctValues(Map map) {
        Set returnValue = new HashSet();
        Iterator iter = map.values().iterator();
        while(iter.hasNext()) {
            Object val = iter.next();
            if(!returnValue.contains(val))
                returnValue.add(val);
        }
        return returnValue;
        
    }
    
    /**
     * Quotes each element and joins with commas. {a, o'b} gives 'a','o''b', and an empty set gives
     * an empty buffer.
     */
    private static StringBuffer toStringBuffer(Set elements) {
        StringBuffer buff = new StringBuffer();
        Iterator iter = elements.iterator();
        while(iter.hasNext()) {
            buff.append(quoteLiteral(iter.next()) + ",");
        }
        // Drops the trailing comma left by the loop. The check keeps an empty buffer from deleting
        // at index -1.
        if(buff.length() > 0)
            buff.deleteCharAt(buff.length()-1);
        return buff;
    }
    
    /**
     * Doubles embedded single quotes and wraps the value in single quotes, so O'Neil becomes
     * 'O''Neil'. A null value becomes 'null' through String.valueOf.
     */
    private static String quoteLiteral(Object value) {
        return "'" + DriverUtils.replaceString(String.valueOf(value), '\'', "''") + "'";
    }
    
    /**
     * Saves each map's personalization row, then its preference object, and reports only the
     * summed row count of the personalization updates. The site is taken from the first map's
     * SITE_ID and used for all maps.
     */
    public static String saveAnswerForSubscription(Map[] m) throws SubscriptionException, SQLException {
        String queryName = "";
        StringBuffer xmlResp = new StringBuffer(1024);
        // An empty request throws 0x173 before any update.
        if (m.length < 1)
        	throw new SubscriptionException("0x173");
        
        String siteID = (String)m[0].get("SITE_ID");
        int num_rows = 0;
        for (int i = 0; i < m.length; i++)
            num_rows += executeUpdate("saveSubscriptionPersonalization", m[i],siteID);
        String prefObj = null;
        for (int i = 0; i < m.length; i++) {
            // Objects of up to 255 characters are saved as one unbracketed row with sequence 1.
            // Longer ones are split into bracketed pages.
            prefObj = (String)m[i].get("PREFERENCE_OBJECT");
            // longer objects are stored in bracketed pages of 253 characters
            if (prefObj.length() > 255) {
            	int pageCount = 0;
            	// The page count rounds up. A length of 600 gives 600/253 = 2 with remainder 94,
            	// so 3 pages.
            	pageCount = prefObj.length()/253;
            	if(prefObj.length()%253 > 0)
            		pageCount++;
            	Map[] pageMap = new HashMap[pageCount];
            	for(int j=0; j<pageCount; j++) {
            		pageMap[j] = new HashMap();
            		pageMap[j].put("PREFERENCE_OBJECT_SEQ", String.valueOf(j+1));
            		pageMap[j].put("PREFERENCE_OBJECT_ID", (String)m[i].get("PREFERENCE_OBJECT_ID"));
					String temp = null;
					// For 600 characters the pages are 0 to 253, 253 to 506 and 506 to 600. Only
					// the last page may be shorter.
					if(prefObj.length() > ((j*253)+253))
						temp = prefObj.substring(j*253, j*253+253);
					else
						temp = prefObj.substring(j*253);
					// The brackets make each stored page at most 255 characters, and getChunk
					// removes them on read.
					pageMap[j].put("PREFERENCE_OBJECT", "[" + temp + "]");
                    executeUpdate("savePreferenceObject", pageMap[j],siteID);
                }
            }else {
            	// Written into the caller's map, which is then saved directly.
            	m[i].put("PREFERENCE_OBJECT_SEQ", String.valueOf(1));
            	executeUpdate("savePreferenceObject", m[i],siteID);
            }
        }
        // The count shown covers only the personalization rows, not the preference pages.
        return "<RESPONSE><ROWS>"+String.valueOf(num_rows)+"</ROWS></RESPONSE>";
    }
    
    /**
     * Copies the user's stored personalization rows onto the subscription in SUBSCRIPTION_GUID,
     * each with USER_PREF_FLAG "0", in one batch. Having no rows is still reported as success.
     */
    public static String saveDefaultSubscriptionPersonalization(Map[] m) {
        String subGUID = "";
        ResultSet rs = null;
        StringBuffer xmlResp = new StringBuffer();
        
        logger.write(Level.INFO, "0x174",
        		new String[] {"saveDefaultSubscriptionPersonalization",
        		CPersonalizationDriver.class.getName()});
        
        try {
	        SessionInfo info = remapSession( m[ 0 ] );
	        String siteID = info.siteID;
	        
	        subGUID = (String)m[0].get("SUBSCRIPTION_GUID");
	        ArrayList prefMapList = null;
	        // Columns 2, 3 and 4 of this query are read as source id, question id and preference
	        // object id.
	        rs = executeQuery("getUserPersonalization", m[0], siteID);
	        
	        if(!rs.next())
	            return "<mi><er id='0' des=''/></mi>";		
	   		else {
	   			prefMapList = new ArrayList();
	   			do{
	   				// Each row replaces m[0] with a fresh map. The caller's array ends up holding
	   				// the last row's map, and the subscription GUID is read before the loop for
	   				// that reason.
	   				m[0] = new HashMap();
	   				m[0].put("SUBSCRIPTION_GUID", subGUID);
	   				m[0].put("INFORMATION_SOURCE_ID",rs.getString(2));
	   				m[0].put("QUESTION_OBJECT_ID",rs.getString(3));
	   				m[0].put("PREFERENCE_OBJECT_ID",rs.getString(4));
	   				m[0].put("USER_PREF_FLAG","0");
	   				prefMapList.add(m[0]);
	   			}while(rs.next());
	   			Map[] bindMap = new HashMap[prefMapList.size()];
	   			for(int i=0; i<prefMapList.size(); i++) {
	   				bindMap[i] = (HashMap)prefMapList.get(i);
	   			}
	   			// All collected maps are saved together, so either the batch call succeeds as a
	   			// whole or its exception is returned as XML.
	   			retriever.executeBatch("saveSubscriptionPersonalization", bindMap, siteID);
	   		}
			return "<mi><er id='0' des=''/></mi>";
        }
        catch (SubscriptionException se) {
            return se.getMessage();
        }
        catch (SQLException e) {
            logger.write(Level.SEVERE, "0x006",
            		new String[] {"saveDefaultSubscriptionPersonalization",
							Integer.toString(e.getErrorCode()),
							e.getMessage()});
            return SubscriptionException.generateXML("0x006",
            		new String[] {"saveDefaultSubscriptionPersonalization",
							Integer.toString(e.getErrorCode()),
							e.getMessage()});
        }
        catch (Exception e) {
        	e.printStackTrace();
        	return SubscriptionException.generateXML(e.getMessage());
        }
    }
    
    /**
     * Package-level so code in this package can run named queries through the shared retriever.
     */
    static ResultSet executeQuery(String queryname, Map bindMap, String siteid) throws SubscriptionException, SQLException {
    return retriever.executeQuery(queryname, bindMap, siteid);
    }
    
    private static int[] executeBatch(String queryname, Map[] bindMap, String siteid) throws SubscriptionException, SQLException {
    return retriever.executeBatch(queryname, bindMap, siteid);
    }
    
    private static int executeUpdate(String queryname, Map bindMap, String siteid) throws SubscriptionException, SQLException {
    return retriever.executeUpdate(queryname, bindMap, siteid);
    }
	
	/**
	 * Splits each request's PREFERENCE_OBJECT into numbered chunks and saves them in one batch.
	 * The chunk length depends on the site's action platform for savePreferenceObject.
	 */
	public static String savePreferenceObjects(Map[] m){
		String strActionPlatform = "";	
		int num = CHUNK_SIZE;
		
		try {	   		
			SessionInfo info = remapSession( m[ 0 ] );
			String siteID = info.siteID;
			
			ActionInfo actInfo = ActionInfo.instance();
            strActionPlatform = actInfo.getActionPlatform(siteID, "savePreferenceObject");
            // A null platform keeps the default chunk length.
            if(strActionPlatform != null && strActionPlatform.equals("TERADATA"))
            	num = CHUNK_SIZE_TERADATA;
			
			// For ACCESS, single quotes are doubled before chunking, so the chunk lengths count
			// the doubled characters. A missing value is put back as null.
			if(strActionPlatform != null && (strActionPlatform.equals("ACCESS"))) {				
				for(int i=0; i<m.length; i++) {
					String temp = (String)m[i].remove("PREFERENCE_OBJECT");
					if(temp != null)
						temp = DriverUtils.replaceString(temp, '\'',"''");
					m[i].put("PREFERENCE_OBJECT", temp);
				}
			}
			// Groups chunks by PREFERENCE_OBJECT_ID and numbers them in PREFERENCE_OBJECT_SEQ.
			Map[] newMap = remapChunks(m, "PREFERENCE_OBJECT_ID", "PREFERENCE_OBJECT", "PREFERENCE_OBJECT_SEQ",num);			
			retriever.executeBatch("savePreferenceObject", newMap, siteID);			
		} catch (SubscriptionException e) {
		    return e.getMessage();
		}
		catch (Exception e) {
        	e.printStackTrace();
        	return SubscriptionException.generateXML(e.getMessage());
        }
	    return "<mi><er id='0' des=''/></mi>";
	}
	
	/**
	 * Like savePreferenceObjects, but first deletes the objects' stored chunks. Other exceptions
	 * than SubscriptionException are not caught here.
	 */
	public static String updatePreferenceObjects(Map[] m){
		String strActionPlatform = "";	
		int num = CHUNK_SIZE;
		try {	   		
			SessionInfo info = remapSession( m[ 0 ] );
			String siteID = info.siteID;
			
			ActionInfo actInfo = ActionInfo.instance();
            strActionPlatform = actInfo.getActionPlatform(siteID, "savePreferenceObject");
            if(strActionPlatform != null && strActionPlatform.equals("TERADATA"))
            	num = CHUNK_SIZE_TERADATA;
			
			if(strActionPlatform != null && (strActionPlatform.equals("ACCESS"))) {				
				for(int i=0; i<m.length; i++) {
					String temp = (String)m[i].remove("PREFERENCE_OBJECT");
					if(temp != null)
						temp = DriverUtils.replaceString(temp, '\'',"''");
					m[i].put("PREFERENCE_OBJECT", temp);
				}
			}
			// The delete uses the original maps and the save uses the chunked maps, and both are
			// handed to the retriever in a single call.
			SubBatch[] sb = new SubBatch[2];
			sb[0] = new SubBatch("deletePreferenceObjects", m);
			// Chunking happens after the ACCESS quote doubling above, exactly as in
			// savePreferenceObjects.
			Map[] newMap = remapChunks(m, "PREFERENCE_OBJECT_ID", "PREFERENCE_OBJECT", "PREFERENCE_OBJECT_SEQ",num);
			sb[1] = new SubBatch("savePreferenceObject", newMap);
			// The deletion sub-batch comes first, so old chunks are removed before the new ones
			// with sequence numbers from 1 are inserted.
			retriever.executeBatch(sb);			
		} catch (SubscriptionException e) {
		    return e.getMessage();
		}
	    return "<mi><er id='0' des=''/></mi>";
	}
	
	/**
	 * Splits the value of opField in each map into chunks of num and returns one map per chunk,
	 * holding the key value, the chunk and its 1-based sequence number under rsCol.
	 */
	public static Map[] remapChunks(Map[] m, String queryName, String opField, String rsCol, int num) throws SubscriptionException {
		Object[][] newMap = null;
		int numRows = 0;
		
		// One chunk array per input map. numRows totals them to size the output.
		newMap = new Object[m.length][];
		for(int i=0; i<m.length; i++) {
			newMap[i] = DriverUtils.chunker4AuroraLongChar((String)m[i].get(opField), num);
			numRows += newMap[i].length;
		}
		Map[] bindMap = new Map[numRows];
		int count = 0;
		for(int i=0; i<newMap.length; i++) {
			// Every chunk map copies the input's key value under the same key name, so rows of one
			// object share it.
			Object foreignKey = m[i].get(queryName);
			for(int k=0; k<newMap[i].length; k++) {
				bindMap[count] = new HashMap();
				bindMap[count].put(queryName, foreignKey);
				bindMap[count].put(opField, newMap[i][k]);
				// Sequence numbers restart at 1 for each input map. Inputs with 3 and 1 chunks
				// give 4 maps numbered 1, 2, 3 and 1.
				bindMap[count].put(rsCol, new Integer(k+1));
				count++;
			}
		}
		return bindMap;
	}
	
	/**
	 * Returns an empty string for null or empty input.
	 */
	public static String getChunk(String prefData) {
		if(prefData == null || prefData.equals(""))
			return "";
		
		// A value starting with a bracket loses its first and last character, so [abc] becomes
		// abc. Other values are returned unchanged.
		if(prefData.charAt(0) == '[')
			prefData = prefData.substring(1,prefData.length()-1);
		return prefData;
	}
	
	/**
	 * Lists the user's default profile for each question as a tp='5' element nesting a tp='1008'
	 * element for the preference object. With no rows the qos element stays empty.
	 */
	public static String getUserDefaultPersonalization(Map[] m) {
		StringBuffer xmlResp = new StringBuffer();
		String sql = "";
		ResultSet rs = null;
		
		logger.write(Level.INFO, "0x174",
        		new String[] {"getUserDefaultPersonalization",
        		CPersonalizationDriver.class.getName()});
        
        try {
        	SessionInfo info = remapSession( m[ 0 ] );
	        
	        rs = retriever.executeQuery("getUserDefaultPersonalization", m[0], info.siteID);
	        xmlResp.append("<mi><qos>");
	        while(rs.next())
	        	xmlResp.append("<oi tp='5' id='" + rs.getString("MR_QUES_OBJ_ID") + 
	        					"' isid='" + rs.getString("MR_INFOSOURCE_ID") + "'>" + 
	        					"<mi><in><oi tp='1008' id='" + rs.getString("MR_PREF_OBJ_ID") + "'/></in>"+
	        					"</mi>" +
	        					"</oi>" );
	        
	        xmlResp.append("</qos></mi>");
        	
        }catch (SubscriptionException e) {
            return e.getMessage();
        }
        catch (SQLException e){
			logger.write(Level.SEVERE, "0x006",
					new String[] {"getUserDefaultPersonalization",
					Integer.toString(e.getErrorCode()), e.getMessage()});
			return SubscriptionException.generateXML("0x006",
					new String[] {"getUserDefaultPersonalization",
					Integer.toString(e.getErrorCode()), e.getMessage()});
		}
        return xmlResp.toString();
	}
	
	/**
	 * Inserts the profile and, when IS_DEFAULT parses as true, makes it the user's default. new
	 * Boolean(String) is true only for a case-insensitive "true" and false for null.
	 */
	public static String createProfile(Map[] m) {
        logger.write(Level.INFO, "0x174",
        		new String[] {"createProfile",
        		CPersonalizationDriver.class.getName()});
		try {
			SessionInfo info = remapSession( m[ 0 ] );
			int check = 0;
			
			retriever.executeUpdate("createProfile", m[0], info.siteID);	        
	        // Updating the existing default row is tried first.
	        if(new Boolean((String)m[0].get("IS_DEFAULT")).booleanValue()) {
	        	check = retriever.executeUpdate("updateProfile_updateDefaultPref", m[0], info.siteID);
                if(check < 1) {
                	// Runs only when the update touched no row, so a default row is created only
                	// when none existed.
                	retriever.executeUpdate("updateProfile_createDefaultPref", m[0], info.siteID);
                }
	        }
	        
		}
		catch (SubscriptionException se) {
			return se.getMessage();
		}
		return "<mi><er id='0' des=''/></mi>";
	}
	
	/**
	 * Lists the profiles returned by the getProfile query as tp='1004' elements. Names and
	 * descriptions are escaped through writeSafeValue, ids are not.
	 */
	public static String getProfile(Map[] m) {
		ResultSet rs = null;
		StringBuffer xmlResp = new StringBuffer();
        logger.write(Level.INFO, "0x174",
        		new String[] {"getProfile",
        		CPersonalizationDriver.class.getName()});
        
		try {
			SessionInfo info = remapSession( m[ 0 ] );
			
			rs = retriever.executeQuery("getProfile", m[0], info.siteID);	        
			xmlResp.append("<mi><in>");
		    while(rs.next())
		        xmlResp.append("<oi tp='1004' id='" + rs.getString("MR_PREF_OBJ_ID") + "' " +
		    							"n='" + XMLWriter.writeSafeValue(rs.getString("MR_PREF_NAME")) + "' " +
		    							"des='" + XMLWriter.writeSafeValue(rs.getString("MR_PREF_DESC")) + "' " +
		    							"/>");
	        
		    xmlResp.append("</in></mi>");
	        return (xmlResp.toString());
		}
		catch (SubscriptionException se) {
			return se.getMessage();
		}
		catch (SQLException e){
			logger.write(Level.SEVERE, "0x006",
					new String[] {"getProfile",
					Integer.toString(e.getErrorCode()), e.getMessage()});
			return SubscriptionException.generateXML("0x006",
					new String[] {"getProfile",
					Integer.toString(e.getErrorCode()), e.getMessage()});
		}
	}
	
	/**
	 * Lists the user's profiles of each question of QUESTION_OBJECT_ID ('q1','q2').
	 */
	public static String getProfileNamesForQuestions(Map[] m) {
		StringBuffer xmlResp = new StringBuffer();
        logger.write(Level.INFO, "0x174",
        		new String[] {"getProfileNamesForQuestions",
        		CPersonalizationDriver.class.getName()});
        
		try {
			SessionInfo info = remapSession( m[ 0 ] );
			// Rewrites the request's comma list of ids into a quoted list under
			// QUESTION_OBJECT_IDS for the profile query.
			m[0].put("QUESTION_OBJECT_IDS", DriverUtils.quoteLiteralList(getValue(m[0], "QUESTION_OBJECT_ID")));
			Map CSV_question_profile = question_profile_CSV(retriever.executeQuery("getProfilesForQuestion", m[0], info.siteID));
			xmlResp.append("<mi><in>");
			Iterator iter = CSV_question_profile.keySet().iterator();
			// Only questions with at least one profile appear.
			while(iter.hasNext()) {
				String key = (String) iter.next();
				xmlResp.append("<oi tp='5' id='" + key + "'><mi>" + CSV_question_profile.get(key) + "</mi></oi>");
			}
			xmlResp.append("</in></mi>");
			return xmlResp.toString();
		}
		catch (SubscriptionException se) {
			return se.getMessage();
		}
	}
	
	/**
	 * Deletes a profile when FORCE_DELETE is true or its usage count is at most 1, and otherwise
	 * refuses with an er id of -1. Deleting also removes the user's default preference entry.
	 */
	public static String deleteProfile(Map[] m) {
		ResultSet usageCount = null;
		StringBuffer xmlResp = new StringBuffer();
        logger.write(Level.INFO, "0x174",
        		new String[] {"deleteProfile",
        		CPersonalizationDriver.class.getName()});
        
		try {
			SessionInfo info = remapSession( m[ 0 ] );
			usageCount= executeQuery("deleteProfile_getPrefIDUsage_Count", m[0], info.siteID);
			// The count is read from column 1 of the first row.
			usageCount.next();			
			// A count of exactly 1 still allows deletion, matching the refusal text that names
			// more than one subscription.
			if(new Boolean((String)m[0].get("FORCE_DELETE")).booleanValue() || usageCount.getDouble(1) <= 1){
				retriever.executeUpdate("deleteProfile", m[0], info.siteID);
				retriever.executeUpdate("updateProfile_deleteDefaultUserPref", m[0], info.siteID);
				return "<mi><er id='0' des=''/></mi>";			
			}
			logger.write(Level.INFO, "0x006",
					new String[] {"deleteProfile"});
			// Refusal is returned as XML with no change made.
			return ("<mi><er id='-1' " +
		    "des='The Preference Object is used by more than 1 subscriptions'" +
		    "/></mi>");
		}
		catch (SubscriptionException se) {
			return se.getMessage();
		}
		catch (SQLException e){
			logger.write(Level.SEVERE, "0x006",
					new String[] {"deleteProfile",
					Integer.toString(e.getErrorCode()), e.getMessage()});
			
			return SubscriptionException.generateXML("0x006",
					new String[] {"deleteProfile",
					Integer.toString(e.getErrorCode()), e.getMessage()});
		}
	}
	
	/**
	 * Updates the profile and then keeps the user's default in step with IS_DEFAULT.
	 */
	public static String updateProfile(Map[] m) {
		int check = 0;
		StringBuffer xmlResp = new StringBuffer();
        logger.write(Level.INFO, "0x174",
        		new String[] {"updateProfile",
        		CPersonalizationDriver.class.getName()});
        
		try {
			SessionInfo info = remapSession( m[ 0 ] );
			retriever.executeUpdate("updateProfile", m[0], info.siteID);
			// True updates the default row or creates it if no row changed. Anything else deletes
			// the default entry.
			if(new Boolean((String)m[0].get("IS_DEFAULT")).booleanValue()){
				check = retriever.executeUpdate("updateProfile_updateDefaultPref", m[0], info.siteID);	        
				if(check < 1) {
	                retriever.executeUpdate("updateProfile_createDefaultPref", m[0], info.siteID);
	            }
			}
			else
				check = retriever.executeUpdate("updateProfile_deleteDefaultUserPref", m[0], info.siteID);
		}
		catch (SubscriptionException e) {
			return e.getMessage();
		}
		return "<mi><er id='0' des=''/></mi>";			
	}
	
	/**
	 * Quotes and comma-joins the keys of m1, for example 'q1','q2'. The map must not be empty,
	 * because the first next() is called without a check and throws NoSuchElementException.
	 */
	public static String comma_seperate(Map m1) {
        StringBuffer CSV_question = new StringBuffer("");
        Set ks = m1.keySet();
        Iterator iter = ks.iterator();
        String key = "";
        key = (String) iter.next();
        CSV_question.append(quoteLiteral(key));
        while(iter.hasNext()){
            key = (String) iter.next();
            CSV_question.append(","+quoteLiteral(key));
        }
        return CSV_question.toString();
        
    }
    
    /**
     * Builds, for each question id, the concatenated tp='1004' elements of its profiles. def is 1
     * when USER_PREF_ID is non-null and 0 otherwise, and SQL errors are logged and rethrown as
     * 0x006.
     */
    public static Map question_profile_CSV(ResultSet rs1) throws SubscriptionException {
        Map rsHash1 = null;
        String mrid = "", quesid = "", detailsQuery = "";
        StringBuffer profilesStr = new StringBuffer();
        HashMap rtnMap = new HashMap();
	    try {	      
	            // No rows returns an empty map.
	            if(rs1.next()){
	                quesid = rs1.getString("MR_QUES_OBJ_ID"); 
	                // For rows (q1,p1,null), (q1,p2,u), (q2,p3,null), q1 maps to p1 with def='0'
	                // followed by p2 with def='1', and q2 maps to p3 with def='0'.
	                if(rs1.getString("USER_PREF_ID") == null) {/* The profile is non-default*/
	                    profilesStr.append(mrid).append("<oi tp='")
	                    .append("1004").append("' id='").append(rs1.getString("MR_PREF_OBJ_ID"))
	                    .append("' n='").append(XMLWriter.writeSafeValue(rs1.getString("MR_PREF_NAME"))).append("'")
	                    .append(" des='").append(XMLWriter.writeSafeValue(rs1.getString("MR_PREF_DESC"))).append("'")
	                    .append(" def='").append("0").append("'/>");
	                }
	                else{
	                    /* The Profile is default*/
	                    profilesStr.append(mrid).append("<oi tp='")
	                    .append("1004").append("' id='").append(rs1.getString("MR_PREF_OBJ_ID"))
	                    .append("' n='").append(XMLWriter.writeSafeValue(rs1.getString("MR_PREF_NAME"))).append("'")
	                    .append(" des='").append(XMLWriter.writeSafeValue(rs1.getString("MR_PREF_DESC"))).append("'")
	                    .append(" def='").append("1").append("'/>");
	                }
	                
		            while(rs1.next()) {
	                    // A change of question id stores the finished string and starts a new one.
	                    // Rows of a question must be adjacent, because a later run of the same id
	                    // replaces the earlier entry.
	                    if(!rs1.getString("MR_QUES_OBJ_ID").equals(quesid)) {
	                        rtnMap.put(quesid, profilesStr.toString());
	                        quesid = rs1.getString("MR_QUES_OBJ_ID");
	                        profilesStr = new StringBuffer();
	                    }
	                    if(rs1.getString("USER_PREF_ID") == null) {/* The Profile is non default*/
	                        profilesStr.append(mrid).append("<oi tp='")
	                        .append("1004").append("' id='").append(rs1.getString("MR_PREF_OBJ_ID"))
	                        .append("' n='").append(XMLWriter.writeSafeValue(rs1.getString("MR_PREF_NAME"))).append("'")
	                        .append(" des='").append(XMLWriter.writeSafeValue(rs1.getString("MR_PREF_DESC"))).append("'")
	                        .append(" def='").append("0").append("'/>");
	                    }
	                    else {
	                        /* The Profile is default */
	                        profilesStr.append(mrid).append("<oi tp='")
	                        .append("1004").append("' id='").append(rs1.getString("MR_PREF_OBJ_ID"))
	                        .append("' n='").append(XMLWriter.writeSafeValue(rs1.getString("MR_PREF_NAME"))).append("'")
	                        .append(" des='").append(XMLWriter.writeSafeValue(rs1.getString("MR_PREF_DESC"))).append("'")
	                        .append(" def='").append("1").append("'/>");
	                    }
	                }
	                // Stores the string of the last question, which the loop never reaches.
	                rtnMap.put(quesid, profilesStr.toString());
            }
	        
	    }catch(SQLException e){
	    	logger.write(Level.SEVERE, "0x006",
	    			new String[] {"getQuestionsAndProfilesForPublication/question_profiles_CSV",
	    			Integer.toString(e.getErrorCode()), e.getMessage()});
	    	// The SQL error code and message are carried into the thrown exception.
	    	throw new SubscriptionException("0x006",
	    			new String[] {"getQuestionsAndProfilesForPublication/question_profiles_CSV",
	    			Integer.toString(e.getErrorCode()), e.getMessage()});
	    }
	    return rtnMap;	    
	}
}
