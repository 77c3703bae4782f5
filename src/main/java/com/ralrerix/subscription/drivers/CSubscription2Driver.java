package com.ralrerix.subscription.drivers;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.configsql.ActionInfo;
import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.processor.InsertAction;
import com.ralrerix.subscription.processor.ProcessAnswer;
import com.ralrerix.subscription.utils.DBUtils;
import com.ralrerix.subscription.utils.ExtendedPropertyHelper;
import com.ralrerix.subscription.utils.GUID_Generator;
import com.ralrerix.subscription.utils.SAXSupport;
import com.ralrerix.subscription.utils.SubsetParser;
import com.ralrerix.subscription.utils.XML2MapHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.sql.RowSet;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CSubscription2Driver extends CDriver
{
    /**
     * Static variables used for subscription management
     */
    protected static Map methods = new HashMap();
    private static IRetrieve retriever = null;

    static
    {
        try
        {
            Method[] declaredMethods = CSubscription2Driver.class.getDeclaredMethods();

            for(int i = 0; i < declaredMethods.length; i++)
            {
                Method method = declaredMethods[i];

                int methodModifiers = method.getModifiers();
                if((Modifier.isProtected(methodModifiers) || Modifier.isPublic(methodModifiers)) &&
                   Modifier.isStatic(methodModifiers) && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == Map.class)
                    methods.put(method.getName(), method);
            }

            // used for executing queries.
            retriever = RetrieveFactory.instance(0);
        }
        catch(Exception oEx)
        {
            oEx.printStackTrace();
        }
    }

    /**
     * Retrieves a method based on an action name
     *
     * @param action the name of the action
     *
     * @return the method for the action
     */
    protected Method getMethod(String action)
    {
        return (Method)methods.get(action);
    }

    /**
     * This controller method selects the appropriate method based on the
     * action key of the TS_XML request and executes the corresponding action.
     *
     * @param request the request properties holding the TS_XML document.
     *
     * @return the XML result of the action.
     */
    public String Execute(Properties request)
    {
        Map propertiesMap = null;
        Iterator propertyIterator = null;
        String action = null;
        InputSource inputSource = null;
        String tsXML = null;
        HashMap propertiesHashMap = new HashMap();
        XML2MapHandler handler = null;

        // parse the input XML
        try
        {
            tsXML = request.getProperty("TS_XML");

            SAXSupport saxsupport = SAXSupport.getInstance();
            inputSource = new InputSource(new StringReader(tsXML));
            handler = new XML2MapHandler(saxsupport, propertiesHashMap);

            saxsupport.parse(inputSource, handler);
            propertiesMap = handler.getPropertiesMap();
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
            return SubscriptionException.
                generateXML("0x410", new String[] {"XM2MapHandler"});
        }
        catch(SAXException se)
        {
            se.printStackTrace();
            return SubscriptionException.
                generateXML("0x411", new String[] {"XM2MapHandler"});
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return SubscriptionException.
                generateXML("0x412", new String[] {"XM2MapHandler"});
        }

        try
        {
            propertyIterator = propertiesMap.keySet().iterator();

            if(propertyIterator == null || !propertyIterator.hasNext())
                throw new SubscriptionException("0x182", new String[] {tsXML});

            action = (String)propertyIterator.next();
            HashMap data = (HashMap) propertiesMap.get(action);

            Method callBack = (Method) methods.get(action);

            return (String)callBack.invoke(null, new Object[] {data});
        }
        catch(SubscriptionException se)
        {
            se.printStackTrace();
            return se.getMessage();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return SubscriptionException.
                generateXML("0x172", new String[] {action});
        }
    }

    
    protected static String editSubscription(Map borrowedMap) {
        String sesID = null;
        String chID = null;
        String serviceId = null;
        String siteId = null;
        String subsetId = null;
        HashMap subscription = null;
        HashMap personalization = null;
        HashMap extProps = null;
        
        try
        {
            if(borrowedMap != null)
            {
                Set keySet = borrowedMap.keySet();
                Iterator keyIterator = keySet.iterator();
                while(keyIterator.hasNext())
                {
                    String borrowedMapKey = (String)keyIterator.next();
                    if(borrowedMapKey.equals("subscription"))
                        subscription = (HashMap)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("personalization"))
                        personalization = (HashMap)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("sessionID"))
                        sesID = (String)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("subsetID"))
                        subsetId = (String)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("serviceID"))
                        serviceId = (String)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("channelID"))
                        chID = (String)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("extProps"))
                        extProps = (HashMap)borrowedMap.get(borrowedMapKey);
                }
            }
          
            // Process this subscription
            HashMap session = new HashMap();
            subscription.put("SESSION_ID", sesID);
            subscription.put("CHANNEL_ID", chID);
            subscription.put("serviceID", serviceId);
            session.put("subsetID", subsetId);

            remapSession(subscription);

            // add subscription and session 
            Iterator keyIterator = subscription.keySet().iterator();
            while(keyIterator.hasNext())
            {
                String term = (String)keyIterator.next();
                session.put(term, subscription.get(term));
                session.put("subscription." + term, subscription.get(term));
            }
            siteId = (String)session.get("SITE_ID");
            
            updateSubscriptionContent(personalization, session);

            if (extProps != null && extProps.size() > 0) {
                try {
                    Object objPRs = null;
                    ArrayList arrPRs = null;
        
                    objPRs = extProps.get("pr");
                    if (objPRs instanceof java.util.List){
                        arrPRs = (ArrayList)objPRs;
                    }
                    else  {
                        arrPRs = new ArrayList();
                        arrPRs.add(objPRs);
                    }
                    Iterator itPRs = arrPRs.iterator();
        
                    // Construct the PropertyElements object
                    HashMap xProps = new HashMap();
                    while (itPRs.hasNext()) {
                        Map mProp = (Map)itPRs.next();
                        if (mProp != null) {
                            xProps.put((String)mProp.get("id"), (String)mProp.get("v"));
                        }
                    }
        
                    try {
                        String strObjGUID = (String)session.get("SUBSCRIPTION_GUID");
                        if (strObjGUID != null && !strObjGUID.equals("") && xProps.size() > 0)
                            ExtendedPropertyHelper.editExtendedProperties(strObjGUID, "1018", siteId, xProps);
                    } catch (SubscriptionException e){
                    }
                
                } catch (Exception e) {
                    logger.write(Level.WARNING, "0x1D4", new String[] { SubscriptionException.getStackTrace(e), "addSubscription" });
                    e.printStackTrace();
                }
            }
            
            updateSchedules(sesID, serviceId, subsetId, siteId);
            
            return "<mi><er id='0' desc=''/></mi>";    
        }
        catch(SubscriptionException se)
        {
            return se.getMessage();
        }
        catch(Exception e)
        {
            e.printStackTrace();

            logger.write(Level.SEVERE, "0x007",
                         new String[] {e.getMessage(), "addSubscription", CSubscription2Driver.class.getName()});

            return SubscriptionException.generateXML("0x007",
                                                     new String[] {e.getMessage(), "addSubscription", CSubscription2Driver.class.getName()});
        }
    }
    
    
    
    /**
     * Writes a subscription and its personalization. First we get the subscription
     * set information and the properties of its question objects. Then for each user
     * selected question, we execute all the actions defined for that question, followed
     * by the actions of the default questions and of the subscription set.
     * If anything fails, the written content is deleted again.
     *
     * @param borrowedMap a map containing the session, channel id, service id, set id, subscription information,
     *  user selected questions and optional extended properties.
     *
     * @return a string containing an XML document representing whether the operation succeeded or failed.
     */
    protected static String addSubscription(Map borrowedMap)
    {
        String sessionId = null;
        String channelId = null;
        String serviceId = null;
        String siteId = null;
        String setId = null;
        String subscriptionGUID = null;
        
        HashMap extProps = null;
        HashMap subscription = null;
        HashMap personalization = null;
        HashMap session = null;
        boolean isImmediateSubscription = false;

        try
        {
            if(borrowedMap != null)
            {
                Set keySet = borrowedMap.keySet();
                Iterator keyIterator = keySet.iterator();

                while(keyIterator.hasNext())
                {
                    String borrowedMapKey = (String)keyIterator.next();
                    if(borrowedMapKey.equals("subscription"))
                        subscription = (HashMap)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("personalization"))
                        personalization = (HashMap)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("sessionID"))
                        sessionId = (String)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("subsetID"))
                        setId = (String)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("serviceID"))
                        serviceId = (String)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("channelID"))
                        channelId = (String)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("extProps"))
                        extProps = (HashMap)borrowedMap.get(borrowedMapKey);
                }
            }
            
            session = new HashMap();
            subscription.put("SESSION_ID", sessionId);
            subscription.put("CHANNEL_ID", channelId);

            String status = (String)subscription.get("STATUS");
            if(status.equals("1"))
            {
                subscription.remove("STATUS");
                subscription.put("STATUS", "2");
                isImmediateSubscription = true;
            }

            session.put("subsetID", setId);
            session.put("serviceID", serviceId);

            remapSession(subscription);

            siteId = (String)subscription.get("SITE_ID");
            subscriptionGUID = (String)subscription.get("SUBSCRIPTION_GUID");

            // add subscription and session 
            session.put("SITE_ID", siteId);

            processInsertRequest(personalization, subscription, session);
            
            // Add the extended properties associated with the subscription
            if (extProps != null && extProps.size() > 0) {
                try {
                    Object objPRs = null;
                    ArrayList arrPRs = null;
        
                    objPRs = extProps.get("pr");
                    if (objPRs instanceof java.util.List){
                        arrPRs = (ArrayList)objPRs;
                    }
                    else  {
                        arrPRs = new ArrayList();
                        arrPRs.add(objPRs);
                    }
                    Iterator itPRs = arrPRs.iterator();
        
                    // Construct the PropertyElements object
                    HashMap xProps = new HashMap();
                    while (itPRs.hasNext()) {
                        Map mProp = (Map)itPRs.next();
                        if (mProp != null) {
                            xProps.put((String)mProp.get("id"), (String)mProp.get("v"));
                        }
                    }
        
                    try {
                        if (xProps.size() > 0) ExtendedPropertyHelper.createExtendedProperties(subscriptionGUID, "1018", siteId, xProps);
                    } catch (SubscriptionException e){
                    }
                } catch (Exception e) {
                    logger.write(Level.WARNING, "0x1D4", new String[] { SubscriptionException.getStackTrace(e), "addSubscription" });
                    e.printStackTrace();
                }
            }

            if (isImmediateSubscription) {
                retriever.executeUpdate("activateSubscription", subscription, siteId);
            }

            updateSchedules(sessionId, serviceId, setId, siteId);
 
            return "<mi><er id='0' desc=''/></mi>";

        }
        catch (SubscriptionException se) {
            try {
                se.printStackTrace();
                // only what this request wrote: a GUID that is already taken keeps its subscription
                if (session.get("SUBSCRIPTION_ID") != null)
                    deleteSubscriptionContent(subscriptionGUID, session);
            } catch (Exception ex) {}
            return se.getMessage();    
        }
        catch(Exception e)
        {
            e.printStackTrace();
            try {
                if (session.get("SUBSCRIPTION_ID") != null)
                    deleteSubscriptionContent(subscriptionGUID, session);
            } catch (Exception ex) {}
            logger.write(Level.SEVERE, "0x007",
                         new String[] {e.getMessage(), "addSubscription", CSubscription2Driver.class.getName()});

            return SubscriptionException.generateXML("0x007",
                                                     new String[] {e.getMessage(), "addSubscription", CSubscription2Driver.class.getName()});
        }
    }

    private static void updateSchedules(String sesID, String serviceId, String setId, String siteId) throws Exception {
            Map[] schedIdsBorrowedMap = new Map[1];
            schedIdsBorrowedMap[0] = new HashMap();
            schedIdsBorrowedMap[0].put("SESSION_ID", sesID);
            schedIdsBorrowedMap[0].put("SERVICE_ID", serviceId);
            schedIdsBorrowedMap[0].put("GetScheduleName", "noScheduleName");

            String xmlSchedIDs = CSystemInfoDriver.getNamedSchedulesForService(schedIdsBorrowedMap);
            
            Vector vSchedIds = getScheduleID(xmlSchedIDs, setId);
            adjustScheduleStatus(vSchedIds, siteId);
        }
    
    
    /**
     * Inserts the subscription into the stage block repository.
     */
    private static void addSubscriptionToSBR(Map borrowedMap) throws SubscriptionException
    {
        String siteId = null;

        siteId = getStringValue(borrowedMap, "SITE_ID");
        
        retriever.executeUpdate("addSubscription", borrowedMap, siteId);
        
    }

    /**
     * Reads the subscription id for the subscription GUID and stores it in the map.
     *
     * @param borrowedMap the session data
     * @throws SubscriptionException
     */
    private static void readSubscriptionIDFromSBR(Map borrowedMap) throws SubscriptionException
    {
        String siteId = null;
        String subscriptionGUID = null;
        RowSet rs = null;
        String subscriptionID = null;

        try
        {
            subscriptionGUID = (String)borrowedMap.get("subscription.SUBSCRIPTION_GUID");
            siteId = (String)borrowedMap.get("SITE_ID");
            if (subscriptionGUID == null || subscriptionGUID.equals(""))
                subscriptionGUID = (String)borrowedMap.get("SUBSCRIPTION_GUID");
            borrowedMap.put("SUBSCRIPTION_GUID", subscriptionGUID);
            rs = retriever.executeQuery("getSubscriptionID", borrowedMap, siteId);
            if (rs.next()) {
                subscriptionID = rs.getString(1);
            }
            logger.write(Level.INFO, "0x1D0", new String[] {"readSubscriptionIDFromSBR", "SUBSCRIPTION_ID", subscriptionID});

            borrowedMap.put("subscription.SUBSCRIPTION_ID", subscriptionID);
            borrowedMap.put("SUBSCRIPTION_ID", subscriptionID);
        }
        catch(SQLException se)
        {
                   logger.write(Level.SEVERE, "0x006",
                        new String[]  {"readSubscriptionIDFromSBR",
                        Integer.toString(se.getErrorCode()),
                        se.getMessage()});

            throw new SubscriptionException("0x006",
                                        new String[] {"readSubscriptionIDFromSBR",
                                        Integer.toString(se.getErrorCode()),
                                        se.getMessage()});
        }
    }
    
    /**
     * Writes the subscription and executes the actions of its questions and subscription set.
     *
     * @param userSelectedQuestions
     * @param subscription
     * @param session
     * @throws SubscriptionException
     * @throws SQLException
     */
    private static void processInsertRequest(Map userSelectedQuestions, Map subscription, 
                                             HashMap session) throws SubscriptionException, 
                                                                     SQLException
    {
        HashMap questionPropertiesMap = new HashMap();
        HashMap subscriptionSetProperties = new HashMap();
        ArrayList questionList = new ArrayList();

        String setId = (String)session.get("subsetID");

        // Get subscription set properties and question properties

        getSubscriptionSetProperties((String)session.get("SITE_ID"), (String)session.get("serviceID"),
                                     setId, questionPropertiesMap, 
                                     subscriptionSetProperties, questionList);

        // Get default properties, User selected properties will replace the default
        // properties
        getDefaultQuestionProperties(userSelectedQuestions, subscriptionSetProperties, questionPropertiesMap, questionList);

        // process subscriptions: insert subscriptions into stage block repository
        processSubscriptionsForInsert(subscription, session);

        // process questions: process user selected questions
        processQuestionsForInsert(userSelectedQuestions, questionPropertiesMap, session);

        // process default questions: in filters that would be the slicing condition
        executeInsertActions(questionPropertiesMap, subscriptionSetProperties, questionList, session);
    }

    private static void executeInsertActions(Map questionPropertiesMap, Map subsetProperties, 
                                               List questionList, Map session) throws SubscriptionException
    {
        String answerType = null;
        String questionType = null;
        
        logger.write(Level.INFO, "0x1D0", new String[] {"executeInsertActions", "questionList", questionList.toString()});

        Iterator iLoop = questionList.iterator();
        while(iLoop.hasNext())
        {
            String questionPhysicalId = (String)iLoop.next();
            
            String prefix = questionPhysicalId + ".";

            questionType = (String)questionPropertiesMap.get(prefix + "QUESTION_TYPE");
            if(questionType == null)
                questionType = "0";
            int questionTypeValue = Integer.valueOf(questionType).intValue();
            answerType = (String)questionPropertiesMap.get(prefix + "IS_ID");

            switch(questionTypeValue)
            {
                case 2:     // default question.
                    {
                        String sliceProperty = (String)questionPropertiesMap.get(prefix + "SLICED_BY");

                        if(sliceProperty != null)
                        {
                            Object sliceByValue = session.get(sliceProperty);
                            String answerSet = null;
                            if(sliceByValue instanceof java.util.ArrayList)
                                answerSet = (String)((java.util.ArrayList)sliceByValue).get(0);
                            else
                                answerSet = (String)sliceByValue;

                            // generates the preference object id for the answer of the default question.
                            String answerGUID = null;
                            
                            try 
                            {
                                answerGUID = GUID_Generator.getGUID();
                            }
                            catch (Exception e) 
                            {
                                answerGUID = Integer.toString((int)(1000000 * Math.random()));
                            }
                            
                            logger.write(Level.INFO, "0x1D1", new String[] {questionPhysicalId});

                            if(answerSet != null)
                                answerSet = answerSet.trim();

                            // save the default question object and answer.
                            saveQuestionAnswerInSBR(session, questionPhysicalId, answerType, answerGUID, answerSet);
                        }
                    }
            }

        }

        // execute sql's associated with each subscription set
        executeSubscriptionActions(session, subsetProperties, "insert");

    }

    // executes the sql's associated with the subscription set for the given action
    private static void executeSubscriptionActions(Map session, Map subsetProperties, String action) throws SubscriptionException
    {
        String setId = (String)session.get("subsetID");
        String prefix = setId + ".";

        String sqlCountString = (String)subsetProperties.get(prefix + "SQL_COUNT");
        if(sqlCountString == null)
            sqlCountString = "0";

        int sqlCount = Integer.valueOf(sqlCountString).intValue();

        String defaultSQL = (String)subsetProperties.get(prefix + "STORAGE_MAPPING");

        InsertAction subscriptionSetAction = new InsertAction(session);
        String siteId = (String)session.get("SITE_ID");

        for(int i = 0; i < sqlCount; i++)
        {
            subscriptionSetAction.execute(defaultSQL + "_" + i + "_" + action, siteId);
        }
    }

    /**
     * Copies the subscription into the session and writes it to the stage block repository.
     *
     * @param subscription
     * @param session
     * @throws SubscriptionException
     */
    private static void processSubscriptionsForInsert(Map subscription, Map session) throws SubscriptionException
    {
        // Adds the subscription properties to the session.
        session.putAll(subscription);

        Set set = subscription.keySet();

        Iterator setIt = set.iterator();
        while (setIt.hasNext())
        {
           String key = (String)setIt.next();
           session.put("subscription." + key, subscription.get(key));
        }

        addSubscriptionToSBR(session);
        readSubscriptionIDFromSBR(session);
    }

    private static void processQuestionsForInsert(Map userSelectedQuestions, 
                                                  Map questionPropertiesMap, Map session) throws SubscriptionException, 
                                                                                                           SQLException
    {
        HashMap answer = null;
        String setId = null;
        String siteId = null;
        String sqlCountString = null;
        String questionId = null;
        String mappedQuestionId = null;
        String sourceId = null;
        String answerTextType = null;
        String answerType = null;
        String storageMapping = null;
        String subsetAction = null;
        String profile = null;
        int questionTypeValue = 0;
        boolean isProfile = false;

        setId = (String)session.get("subsetID");
        ProcessAnswer userQuestionAction = new ProcessAnswer(session);
        siteId = (String)session.get("SITE_ID");

        if(userSelectedQuestions != null)
        {
            Set keySet = userSelectedQuestions.keySet();

            Iterator keyIterator = keySet.iterator();

            while(keyIterator.hasNext())
            {
                // intialize the data
                answer = null;
                questionId = (String)keyIterator.next();//get key
                answer = (HashMap) userSelectedQuestions.get(questionId);//get the userquestion hashmap
                mappedQuestionId = "qo." + questionId + ".";
                String prefix = questionId + ".";

                sourceId = (String)answer.get("PREFERENCE_ID");   //get the preference id
                session.put(mappedQuestionId + "PREFERENCE_ID", sourceId);    //put the preference id into the hashmap

                answerTextType = (String)answer.get("INFO_SOURCE_ID");
                if(answerTextType == null)
                    answerTextType = "";

                profile = (String)answer.get("PROFILE");  //determine if the question is a profile
                if(profile == null)
                    profile = "0";
                isProfile = Integer.valueOf(profile).intValue() == 1 ? true : false;

                sqlCountString = (String)questionPropertiesMap.get(prefix + "SQL_COUNT");
                if(sqlCountString == null)
                    sqlCountString = "0";

                logger.write(Level.INFO, "0x1D0", new String[] {"processQuestionForInsert", prefix + "SQL_COUNT", sqlCountString});

                //get question type number
                answerType = (String)questionPropertiesMap.get(prefix + "QUESTION_TYPE");
                if(answerType == null)
                    answerType = "0";
                storageMapping = (String)questionPropertiesMap.get(prefix + "STORAGE_MAPPING");
                
                //get the prompt answer
                String promptAnswer = (String)answer.get("PROMPT_ANSWER");

                if(isProfile)
                {
                    logger.write(Level.INFO, "0x1D2", new String[] {questionId});

                    String subscriptionGUID = (String)session.get("SUBSCRIPTION_GUID");

                    if((subscriptionGUID != null)
                       && !subscriptionGUID.equals(""))
                    {
                        saveSubPrefInSBR(session, questionId, answerTextType, sourceId);
                    }
                }
                else if((promptAnswer != null)
                        && !promptAnswer.equals(""))
                {
                    questionTypeValue = Integer.valueOf(answerType).intValue();

                    logger.write(Level.INFO, "0x1D3", new String[] {questionId});

                    saveQuestionAnswerInSBR(session, questionId, answerTextType, sourceId, promptAnswer);

                    // choose action according to answer type
                    switch(questionTypeValue)
                    {
                        case 0: // static answer
                            {
                                session.put(mappedQuestionId + "PROMPT_ANSWER" + ".1", promptAnswer);
                                break;
                            }
                        case 1: // text string
                            {
                                //for text questions we need to update the session with prompt answers
                                userQuestionAction.execute(promptAnswer, mappedQuestionId + "PROMPT_ANSWER" + ".");
                            }
                    }

                    int sqlCount = Integer.valueOf(sqlCountString).intValue();

                    if(sqlCount != 0)
                    {
                        // execute all sql's associated with a question
                        InsertAction questionAction = new InsertAction(session);
                        subsetAction = (String)questionPropertiesMap.get(setId + "." + "SUBSET_ACTION");

                        for(int i = 0; i < sqlCount; i++)
                        {
                            questionAction.execute(subsetAction + "_" + storageMapping + "_" + i + "_" +
                                                   "insert", siteId);
                        }
                    }
                }
            }
        }
    }


    /**
     * This method gets "full" definition of a preference object. It takes its ID as input.
     * @param   preferenceObjectID      ID of the preference object whose full definition is needed.
     * @param   session                 Current session
     *
     * @return  String                  full definition of the preference object.
     * @throws SubscriptionException
     * @throws SQLException 
     */
    private static String getPreferenceObject(String preferenceObjectID, Map session) throws SubscriptionException, SQLException
    {
        RowSet rs = null;
        StringBuffer preferenceObjectDefnBf = new StringBuffer();
        String preferenceObjectChunkDefn = null;
        String siteId = null;
        
        logger.write(Level.INFO, "0x174", new String[] {
                     "getPreferenceObject",
                     CSubscription2Driver.class.getName()});

            siteId = (String)session.get("SITE_ID");
            session.put("PREFERENCE_OBJECT_ID", preferenceObjectID);
         rs = retriever.executeQuery("getPreferenceObject", session, siteId);
                
         while(rs.next())
         {
             preferenceObjectChunkDefn = getChunk(rs.getString(2));
             preferenceObjectDefnBf.append(preferenceObjectChunkDefn);
         }

        return preferenceObjectDefnBf.toString();

    }

    /**
     * Strips the surrounding brackets from a definition chunk.
     *
     * @param token the chunk
     * @return the chunk without a leading '[' and its last character, or the chunk itself
     */
    protected static String getChunk(String token)
    {
        String chunk = null;

        if(token.charAt(0) == '[')
            chunk = token.substring(1, token.length() - 1);
        else
            chunk = token;

        return chunk;
    }
    
    /**
     * This method persists information related to the user selection. This includes 
     * preference object id,  preference object definition, 
     * question object id, and information source id.
     * @param   session                 Current session
     * @param   questionObjectId        ID of the question object corresponding to preference object being saved
     * @param   infoSourceId            Source id associated with the preference object being saved
     * @param   preferenceObjectId      ID of the preference object being saved
     * @param   preferenceObject        Definition of the preference object to be saved in the stage database
     */
    
    private static void saveQuestionAnswerInSBR(Map session, String questionObjectId,
                                                String infoSourceId, String preferenceObjectId,
                                                String preferenceObject) throws SubscriptionException
    {
        Map answer = null;
        Map[] answers = null;

        //need to populate the hashmap that gets used by processquestion
        session.put("PREFERENCE_OBJECT_ID", preferenceObjectId);
        session.put("PREFERENCE_OBJECT", preferenceObject);
        session.put("QUESTION_OBJECT_ID", questionObjectId);
        session.put("INFORMATION_SOURCE_ID", infoSourceId);
        session.put("USER_PREF_FLAG", "0");
        answer = session;
        answers = new Map[] {answer};

        SubscriptionException.rethrow(CPersonalizationDriver.updatePreferenceObjects(answers));
        String subscriptionGUID = (String)session.get("SUBSCRIPTION_GUID");

        if(subscriptionGUID != null
           && subscriptionGUID.length() > 0)
        {
            CPersonalizationDriver.saveSubscriptionPersonalization(answers);
        }
    }

    private static void saveSubPrefInSBR(Map session, String questionObjectId, String infoSourceId, String preferenceObjectId) throws SubscriptionException
    {
        Map answer = null;
        Map[] answers = null;

        session.put("PREFERENCE_OBJECT_ID", preferenceObjectId);

        session.put("QUESTION_OBJECT_ID", questionObjectId);
        session.put("INFORMATION_SOURCE_ID", infoSourceId);
        session.put("USER_PREF_FLAG", "0");
        answer = session;
        answers = new Map[] {answer};
        CPersonalizationDriver.saveSubscriptionPersonalization(answers);
    }

    /**
     * This method retrieves the question objects from the map other people use 
     * and returns the data as an array list 
     */
    private static ArrayList getQuestionList(Map userSelectedQuestions) throws SubscriptionException
    {
        ArrayList allQuestionIds = new ArrayList();

        Set set = userSelectedQuestions.keySet(); //gets the key set from the hashmap
        Iterator setIt = set.iterator();    //sets an iterator

        while (setIt.hasNext())
        {
           String key = (String)setIt.next();//gets the key string
           allQuestionIds.add(key);//add variables to the ArrayList
        }

        return allQuestionIds;
    }

    /**
     * This method retrieves the questions from the borrowed map and returns them.
     *
     * @param userSelectedQuestions the borrowed map containing the questions
     *
     * @return questionProperties a map containing the data related to the questions
     *
     * @throws SubscriptionException
     */
    private static HashMap getQuestionProperties(Map userSelectedQuestions) throws SubscriptionException
    {
        HashMap questionProperties = new HashMap();
        HashMap question = null;

        Set set = userSelectedQuestions.keySet();
        Iterator setIt = set.iterator();

        while (setIt.hasNext())
        {
            String questionID = (String)setIt.next();
            question = (HashMap) userSelectedQuestions.get(questionID);

            HashMap prompts = (HashMap) question.get("parameters");

            // a map embedded within a map hashmap
            Set promptset = prompts.keySet();
            Iterator promptsetIt = promptset.iterator();

            while (promptsetIt.hasNext())
            {
                String promptID = (String)promptsetIt.next();

                String promptValue = (String) prompts.get(promptID);
                questionProperties.put(questionID + "." + promptID, promptValue);
            }
        }  

        return questionProperties;
    }

    //Deletes one or more subscriptions and their content
    protected static String deleteSubscription(Map borrowedMap)
    {
        String subscriptionGUID = null;
        String sessionID = null, chID = null;
        Object subscription = null;

        try
        {
            if(borrowedMap != null)//if theres data to be processed
            {
                Set keySet = borrowedMap.keySet();//get the key set from HashMap
                Iterator keyIterator = keySet.iterator();//create an iterator

                while(keyIterator.hasNext())//while theres a value in the hashmap
                {
                    String borrowedMapKey = (String)keyIterator.next();//get the key value
                    if(borrowedMapKey.equals("subscription"))// if subscription
                        subscription = borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("sessionID"))// if ID
                        sessionID = (String)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("channelID"))// if Channel ID
                        chID = (String)borrowedMap.get(borrowedMapKey);
                }
            }
            
            ArrayList subsIds = null;
            if(!(subscription instanceof java.util.List))
            {
                subsIds = new ArrayList();
                subsIds.add(subscription);
            }
            else
                subsIds = (ArrayList)subscription;

            Iterator subsIdIter = subsIds.iterator();//create an iterator
            while(subsIdIter.hasNext())
            {
                Map subscriptionContent = new HashMap();

                HashMap session = (HashMap)subsIdIter.next();

                session.put("SESSION_ID", sessionID);
                session.put("CHANNEL_ID", chID);

                // add subscription and session
                remapSession(session);

                Iterator subscriptionIterator = session.keySet().iterator();
                while(subscriptionIterator.hasNext())
                {
                    String term = (String)subscriptionIterator.next();
                    if (!term.equals("SUBSCRIPTION_GUID")) {
                        subscriptionContent.put(term, session.get(term));
                        subscriptionContent.put("subscription." + term, session.get(term));
                    }
                }

                Object subscriptionGUIDs = session.get("SUBSCRIPTION_GUID");//get one or more subscription GUIDs
                if (subscriptionGUIDs instanceof java.util.List ) {
                    Iterator iter = ((List)subscriptionGUIDs).iterator();
                    while (iter.hasNext()) {
                        subscriptionGUID = (String)iter.next();
                        deleteSubscriptionContent(subscriptionGUID, subscriptionContent);
                    }
                } else
                    deleteSubscriptionContent((String)subscriptionGUIDs, subscriptionContent);
            }
            return "<mi><er id='0' desc=''/></mi>";
        }
        catch(SubscriptionException se)//catch any exception
        {
            return se.getMessage();//get the message
        }
        catch (SQLException se)
        {
                           logger.write(Level.SEVERE, "0x006",
                                        new String[] {"deleteSubscription",
                                                      Integer.toString(se.getErrorCode()),
                                                      se.getMessage()});

                           return SubscriptionException.generateXML("0x006",
                                                                    new String[] {"deleteSubscription",
                                                                                  Integer.toString(se.getErrorCode()),
                                                                                  se.getMessage()});           
        }
        catch(Exception e)//catch the remaining exceptions
        {
            e.printStackTrace();

            logger.write(Level.SEVERE, "0x007",
                         new String[] {e.getMessage(), "deleteSubscription", CSubscription2Driver.class.getName()});//print a "method failure" message

            return SubscriptionException.generateXML("0x007",
                                           new String[] {e.getMessage(), "deleteSubscription", CSubscription2Driver.class.getName()});
        }
    }

    /**
     * This method deletes the personalization and subscriptions associated with a subscription,
     * executes the delete actions of the subscription set and its questions and removes
     * the extended properties of the subscription.
     *
     * @param subscriptionGUID subscription object id
     * @param session the session data
     *
     * @throws SubscriptionException
     * @throws SQLException 
     */
    public static void deleteSubscriptionContent(String subscriptionGUID, Map session) throws SubscriptionException, SQLException
    {
        HashMap questionPropertiesMap = new HashMap();
        HashMap subscriptionSetProperties = new HashMap();

        ArrayList questionList = new ArrayList();

        String setId = (String)session.get("subsetID");
        String serviceId = (String)session.get("serviceID");
        String siteId = (String)session.get("SITE_ID");

        getSubscriptionSetProperties(siteId, serviceId, setId, questionPropertiesMap,
                                     subscriptionSetProperties, questionList);

        session.put("SUBSCRIPTION_GUID", subscriptionGUID);
        session.put("subscription.SUBSCRIPTION_GUID", subscriptionGUID);
        readSubscriptionIDFromSBR(session);
        
        // delete ersubscriptions object
        retriever.executeUpdate("deleteSubscription_erdoc", session, siteId);
        retriever.executeUpdate("deleteSubscription_ersub", session, siteId);

        // get profiles associated with subscriptions in the library
        ArrayList profilePreferenceObjects = readPreferenceIDsWithProfiles(session);

        // maps the question objects of the subscription to their preference ids
        getSubscriptionPersonalization(session);

        CSubscriptionDriver.deleteSubscriptions(new Map[] {session});

        // execute all sql's associated with the subscription set
        executeSubscriptionActions(session, subscriptionSetProperties, "delete");

        // execute the delete actions of questions not used by profiles
        processQuestionDeletes(session, questionPropertiesMap, questionList, profilePreferenceObjects);

        try {
            ExtendedPropertyHelper.deleteExtendedProperties(subscriptionGUID, "1018", siteId, null, true); 
        } catch (SubscriptionException e){
        } 
    }

    /**
     * This method updates the personalization and subscriptions associated with a subscription
     * and executes the delete and insert actions of its questions and subscription set again.
     *
     * @param userSelectedQuestions question object and its corresponding preference id
     * @param session the session data
     *
     * @throws SubscriptionException
     * @throws SQLException 
     */
    private static void updateSubscriptionContent(Map userSelectedQuestions, Map session) throws SubscriptionException, SQLException
    {
        String setId = null;
        String serviceId = null;

        HashMap questionPropertiesMap = new HashMap();
        HashMap subscriptionSetProperties = new HashMap();

        ArrayList questionList = new ArrayList();

        setId = (String)session.get("subsetID");
        serviceId = (String)session.get("serviceID");

        // Get subscription set properties and question properties
        getSubscriptionSetProperties((String)session.get("SITE_ID"), serviceId, setId, 
                                            questionPropertiesMap, subscriptionSetProperties, questionList);


        // Get default properties
        getDefaultQuestionProperties(userSelectedQuestions, subscriptionSetProperties, questionPropertiesMap, questionList);

        String subscriptionId = (String)session.get("subscription.SUBSCRIPTION_ID"); 
        
        if(subscriptionId == null
           || subscriptionId.equals(""))
            readSubscriptionIDFromSBR(session);
                
        // get profiles associated with subscriptions in the library
        ArrayList profilePreferenceObjects = readPreferenceIDsWithProfiles(session);
        
        CSubscriptionDriver.editSubscription(new Map[] {session});
        // reuse browwed map
        CPersonalizationDriver.deleteSubscriptionPersonalization(new Map[] {session});

        // execute all sql's associated with the subscription set
        executeSubscriptionActions(session, subscriptionSetProperties, "delete");

        if(userSelectedQuestions != null)
        {
            // map the question ids to the preference ids selected by the user
            Iterator keyIterator = userSelectedQuestions.keySet().iterator();
            while(keyIterator.hasNext())
            {
                String questionId = (String)keyIterator.next();
                String preferenceId = (String)((HashMap)userSelectedQuestions.get(questionId)).get("PREFERENCE_ID");
                session.put("qo." + questionId + "." + "PREFERENCE_ID", preferenceId);
            }

            processQuestionDeletes(session, questionPropertiesMap, questionList, profilePreferenceObjects);
        }

        // get the preference ids that were mapped by question ids and process all actions 
        // associated with question selected by the user
        processQuestionsForInsert(userSelectedQuestions, questionPropertiesMap, session);

        // now execute all insert actions associated with default questions
        executeInsertActions(questionPropertiesMap, subscriptionSetProperties, questionList, session);
    }

    /**
     * This method processes delete operations associated with one or more questions.
     * The delete actions run only for questions that have a preference object id
     * which is not used by a profile.
     *
     * @param session session data
     * @param questionPropertiesMap question properties
     * @param questionIds physical question ids of all questions associated with a set
     * @param profilePreferenceObjects preference objects associated with profiles
     *
     * @throws SubscriptionException
     */
    private static void processQuestionDeletes(Map session, Map questionPropertiesMap, 
                                                        List questionIds, ArrayList profilePreferenceObjects) throws SubscriptionException 
    {
        String setId = null, storageMapping = null, sqlCountString = null; 
        String siteId = null;
        String questionMappedId = null;
        int sqlCount = 0;
        String preferenceId = null;

        siteId = (String)session.get("SITE_ID");
        setId = (String)session.get("subsetID");

        Iterator iLoop = questionIds.iterator();
        while(iLoop.hasNext())
        {
            String questionId = (String)iLoop.next();

            storageMapping = (String)questionPropertiesMap.get(questionId + "." + "STORAGE_MAPPING");

            sqlCountString = (String)questionPropertiesMap.get(questionId + "." + "SQL_COUNT");
            if(sqlCountString == null)
                sqlCountString = "0";

            sqlCount = Integer.valueOf(sqlCountString).intValue();

            logger.write(Level.INFO, "0x1D0", new String[] {"processQuestionDeletes", questionId + "." + "SQL_COUNT", String.valueOf(sqlCount)});

            if(sqlCount > 0)
            {
                questionMappedId = "qo." + questionId + ".";
                preferenceId = (String)session.get(questionMappedId + "PREFERENCE_ID");

                if(preferenceId == null)
                    continue;

                if((profilePreferenceObjects != null) 
                   && !profilePreferenceObjects.contains(preferenceId))
                {
                    InsertAction deleteAction = new InsertAction(session);

                    String subsetAction = (String)questionPropertiesMap.get(setId + "." + "SUBSET_ACTION");

                    for(int i = 0; i < sqlCount; i++)
                    {
                        deleteAction.execute(subsetAction + "_" + storageMapping + "_" + i + "_" + "delete", siteId);
                    }
                }
            }
        }
    }

    /**
     * Maps the question objects of the subscription to their preference object ids in the session.
     * @param session borrowed map containing site id data.
     *
     * @throws SubscriptionException
     * @throws SQLException 
     */
    private static void getSubscriptionPersonalization(Map session) throws SubscriptionException,SQLException  
    {
        RowSet rs = null;

        String siteId = null;

        siteId = (String)session.get("SITE_ID");
        rs = retriever.executeQuery("dynGetSubscriptionPersonalization", session, siteId);

        while(rs.next())
        {
            String questionObjectId = rs.getString("MR_QUES_OBJ_ID");
            String preferenceId = rs.getString("MR_PREF_OBJ_ID");
            session.put("qo." + questionObjectId + "." + "PREFERENCE_ID", preferenceId);
        }
    }

    /**
     * This method reads subscription profiles and returns an array of 
     * preference ids.
     *
     * @param session shared session map containing site guid and subscription id 
     *
     * @return ArrayList array of preference object ids associated with profile prompts
     *
     * @throws SubscriptionException
     */
    private static ArrayList readPreferenceIDsWithProfiles(Map session) throws SubscriptionException
    {
        RowSet rs = null;
        String siteId = null;

        try
        {
            siteId = (String)session.get("SITE_ID");
            rs = retriever.executeQuery("getSubscriptionProfiles", session, siteId);

            ArrayList result = new ArrayList();

            while(rs.next())
                result.add(rs.getString(1)); //add the string into the ArrayList
        
            return result;
        }
        catch(SQLException se)
        {
                   logger.write(Level.SEVERE, "0x006",
                        new String[]  { "readPreferenceIDsWithProfiles",
                              Integer.toString(se.getErrorCode()),
                              se.getMessage()});

            throw new SubscriptionException("0x006",
                                        new String[] { "readPreferenceIDsWithProfiles",
                                               Integer.toString(se.getErrorCode()),
                                               se.getMessage()});
        }
    }

    /**
     * This method gets subscription set object properties.
     *
     * @param siteGUID the site id.
     * @param reportGUID the service id.
     * @param setId physical id of the subscription set getting manipulated.
     * @param questionPropertiesMap receives the question properties.
     * @param subscriptionSetProperties receives the subscription set properties.
     * @param questionIds question object ids associated with a subscription set.
     *
     * @return boolean true if the subscription set has a physical id else false;
     *
     * @throws SubscriptionException
     */
    private static boolean getSubscriptionSetProperties(String siteGUID, String reportGUID, String setId, 
                                                        Map questionPropertiesMap, Map subscriptionSetProperties, List questionIds) throws SubscriptionException
    {
                           logger.write(Level.INFO, "0x174", new String[] {
                                                "getSubscriptionSetProperties",
                                                CSubscriptionDriver.class.getName()});

        try
        {
            boolean physicalIdExists = getSubsetProps(siteGUID, reportGUID, setId, 
                                                          questionPropertiesMap, questionIds, subscriptionSetProperties);

                          logger.write(Level.INFO, "0x1D0", new String[] {"getSubscriptionSetProperties", "questionProps", questionPropertiesMap.toString()});
                          logger.write(Level.INFO, "0x1D0", new String[] {"getSubscriptionSetProperties", "subscriptionSetProps", subscriptionSetProperties.toString()});
                          logger.write(Level.INFO, "0x1D0", new String[] {"getSubscriptionSetProperties", "questionList", questionIds.toString()});
        
            return physicalIdExists;
        }
        catch(SQLException se)
        {
                           logger.write(Level.SEVERE, "0x006",
                                                new String[] {"getSubscriptionSetProperties",
                                                Integer.toString(se.getErrorCode()),
                                                se.getMessage()});
        
                        throw new SubscriptionException("0x006",
                                                new String[] {"getSubscriptionSetProperties",
                                                Integer.toString(se.getErrorCode()),
                                                se.getMessage()});
        }
        catch(Exception e)
        {
                e.printStackTrace();

            throw new SubscriptionException("0x007",
                            new String[] {"getSubscriptionSetProperties",
                                CSubscription2Driver.class.getName()});
        }
    }

    private static void adjustScheduleStatus(Vector vSchedIds, String siteId) throws SubscriptionException
        {
            Iterator itSched = vSchedIds.iterator();
            while (itSched.hasNext()) {
                String issScheduleID = (String)itSched.next();
                Map schedMap = new HashMap();
                schedMap.put("OBJECT_ID", issScheduleID);
                try{
                    RowSet rs = retriever.executeQuery("getORObjectInfo", schedMap, siteId);
                    
                    if(rs.next()) {
                        long lStatus = rs.getLong("MR_STATUS");
                        long lSubType = rs.getLong("MR_OBJECT_SUBTYPE");
                        
                        // schedules of subtype 1 in status 1 or 6 are set to status 5
                        if (lSubType == 1 && (lStatus == 1 || lStatus == 6))
                        {
                            schedMap.put("STATUS", "5");
                            retriever.executeUpdate("updateORObjectStatus", schedMap, siteId);
                        }
                    }
                    
                    
                } catch(SQLException se)
                    {
                        logger.write(Level.SEVERE, "0x006",
                                     new String[] {"adjustScheduleStatus",
                                                   Integer.toString(se.getErrorCode()),
                                                   se.getMessage()});
                        throw new SubscriptionException("0x006",
                                                        new String[] {"adjustScheduleStatus",
                                                                      Integer.toString(se.getErrorCode()),
                                                                      se.getMessage()});
                    }
             }
        }
        
    private static Vector getScheduleID(String xmlSchedIDs, String sSchedType) throws SubscriptionException
        {
            Vector vSchedID = new Vector();
            NodeList nodes, nodesEDT;
            Document xmlDoc;
            try {
                StringBufferInputStream sbs = new StringBufferInputStream(xmlSchedIDs);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    // do not resolve external entities
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException pce) {
                    // the parser does not support these features
                }
                
                DocumentBuilder builder = dbf.newDocumentBuilder();
                xmlDoc = builder.parse(sbs);
                nodes = xmlDoc.getElementsByTagName("oi");
                for(int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    String tp = node.getAttributes().getNamedItem("tp").getNodeValue();
                    String id = node.getAttributes().getNamedItem("id").getNodeValue();
                    if (tp.equalsIgnoreCase("17") && id.equals(sSchedType)) {
                        nodesEDT = node.getFirstChild().getChildNodes();
                        for (int j = 0; j < nodesEDT.getLength(); j++) {
                           String attrStr = nodesEDT.item(j).getAttributes().getNamedItem("id").getNodeValue();
                           vSchedID.add(attrStr);
                        }
                    }
                }
                return vSchedID;
            } catch (Exception e) {
                e.printStackTrace();
                throw new SubscriptionException("0x007",
                                                new String[] {e.getMessage(), "getScheduleID", CSubscription2Driver.class.getName()});        
            }
        }

    
       //Builds the delivery options XML of the ITMs of a service
       public static String getDeliveryOptions(Map borrowedMap)
       {
           RowSet rs = null;
           String sSiteID = null, sPubID = null, sITMID = null;
           Integer iPubSequence = null, iITMSequence = null;
           String sResult = null;                    
    
           //First, we'll use a HashMap to get the ITM information for each publication
           HashMap MapPubITMLookup = new HashMap(); //Map format, Key is PubID and Value is a struct containing ITM info.

           //Instantiate the def container which will map Def ID and Def Sequence info to a hash map. 
           //Then, once we have our resultset, we'll call a function which will concatinate the definitions in the right order.
           Sequenced_Def_Concatenator oPubDefinitionContainer = new Sequenced_Def_Concatenator();
           Sequenced_Def_Concatenator oITMDefinitionContainer = new Sequenced_Def_Concatenator();
           try
           {
               
               if(borrowedMap != null) //the site GUID is taken from the borrowed map
               {
                   sSiteID = (String)borrowedMap.get("SITE_ID");
                   
                   rs = retriever.executeQuery("getDeliveryOptions", borrowedMap, sSiteID);
        
                   while(rs.next()) //Collect the definition chunks by sequence
                   {
                       //Get an instance of the sequence as an Integer.
                       iPubSequence = new Integer(rs.getInt("PUBLICATION_DEFINITION_SEQ")); //Get the sequence number
                       sPubID = rs.getString("PUBLICATION_ID");
                       oPubDefinitionContainer.AddNewSequence(sPubID, rs.getString("PUBLICATION_DEFN"), iPubSequence);
        
                       //Add definitions for the ITM definitions
                       iITMSequence = new Integer(rs.getInt("ITM_DEFN_SEQ")); //Get the sequence number
                       sITMID = rs.getString("ITM_ID");
                       oITMDefinitionContainer.AddNewSequence(sITMID, rs.getString("ITM_DEFN"), iITMSequence);

                       //Instantiate and populate the publication to itm holders
                       if(MapPubITMLookup.containsKey(sPubID) == false)
                       {
                           String sITMName = rs.getString("ITM_NAME");
                           String sLocaleID = rs.getString("LOCALEID");
                           PubItmInfoHolder oHolder = new PubItmInfoHolder(sPubID, sITMID, sITMName, sLocaleID);
                           //Build it into the Map
                           MapPubITMLookup.put(oHolder.GetKey(), oHolder);    
                       }
                   }
                   rs.close();
                   
                   //Concatenate the publication chunks into complete definitions
                   oPubDefinitionContainer.GenerateCompleteDefinitions();

                   //Concatenate the ITM chunks into complete definitions
                   oITMDefinitionContainer.GenerateCompleteDefinitions();

                   PubItmInfoHolder oITMCurrent;
                   PubITMDefinitionParser oPDPObject;
                   String sPubDef, sITMDef;
                   
                   sResult = "<ITMS>";
                   Set oKeyValuePairs = MapPubITMLookup.entrySet();
                   Map.Entry oKeyValuePair = null;
                   for(Iterator iPubIT = oKeyValuePairs.iterator(); iPubIT.hasNext();)
                   {
                       sResult += "<ITM";
                       oKeyValuePair = (Map.Entry)iPubIT.next();
                       oITMCurrent = (PubItmInfoHolder)oKeyValuePair.getValue();
                       
                       //We want to use a different object to organize the parsing of the def
                       sPubDef = oPubDefinitionContainer.GetCompleteDefFromID(oITMCurrent.GetKey());
                       sITMDef = oITMDefinitionContainer.GetCompleteDefFromID(oITMCurrent.GetITMID());
                       oPDPObject = new PubITMDefinitionParser(sPubDef, sITMDef, sSiteID);
        
                       sResult += " " + "progID" + "='" + oPDPObject.sITMProgID + "'>";
                       sResult += "<name>" + oITMCurrent.GetITMName() + "</name>";
                       sResult += "<id>" + oITMCurrent.GetITMID() + "</id>";
                       sResult += "<locale_id>" + oITMCurrent.GetLocaleID() + "</locale_id>";
                       sResult += oPDPObject.sXML.toString();
                       sResult += "</ITM>";
                   }
                   sResult += "</ITMS>";
               }
     
               return sResult;
     
           }
           catch (Exception se)
           {
               logger.write(Level.SEVERE, "0x007",
                                    new String[] {se.getMessage(), "getDeliveryOptions", CSubscription2Driver.class.getName()});

                           return SubscriptionException.generateXML("0x007",
                                                             new String[] {se.getMessage(), "getDeliveryOptions", CSubscription2Driver.class.getName()});
           }
       }
       
    /*
     *  subscriptionSetProperties is an output param that receives the SetID.SUBSET_ACTION entry
     *  and the properties of the questions keyed by their physical ids.
     *  questionPropertiesMap is an output param that receives the properties of the set and DEFAULT_SLICE_BY.
     *  questionIds is an output param that will hold the question ids present in the Subscription Set.
     */
    public static boolean getSubsetProps(String siteGUID, String reportGUID, String setId, 
                                         Map subscriptionSetProperties, List questionIds, Map questionPropertiesMap)
        throws SQLException, SubscriptionException
    {

        RowSet rs = null;
        boolean physicalIdExists = false;
        String sliceByPropertyValue = "";
        String defaultAnswerPropertyValue = "";
        HashMap borrowedMap = new HashMap();
        
         borrowedMap.put("SUB_SET_ID", setId);
         borrowedMap.put("SITE_ID", siteGUID);
         borrowedMap.put("SERVICE_ID", reportGUID);
         
        String iSrcServerGUID = ActionInfo.getMetaSite(siteGUID);
        rs = retriever.executeQuery("getSubscriptionSetProperties", borrowedMap, iSrcServerGUID);
             
        while(rs.next())
        {
            String propertyName = rs.getString("MR_PROP_ID");//get the property name
            String propertyValue = rs.getString("MR_PROP_VALUE");//get the property value
            String objectType = rs.getString("MR_OBJECT_TYPE");//get the obj type
             if(objectType.equals("1013"))
             {
                if(propertyName.equals("PHYSICAL_ID") && setId.equals(propertyValue))
                {
                    physicalIdExists = true;
                    // putting some pre-defined sql's for the set
                    subscriptionSetProperties.put(setId + "." + "SUBSET_ACTION", reportGUID + "_" + setId);
                }
                if (propertyName.equals("DEFAULT_SLICE_BY"))
                    sliceByPropertyValue = propertyValue; 
             }
        }

        rs.beforeFirst();   //set the rs back to the first

        // default properties
        if(!physicalIdExists)
        {
            physicalIdExists = false;
            borrowedMap.put("SUB_SET_ID", setId);
            // get the subscription set definition to determine whether set is dynamic or static
            Map setDefinitionMap = DBUtils.getObjectDefinitionMap(retriever.executeQuery("getSubscriptionSetDefn", borrowedMap, siteGUID));
           
            String setDefinition = (String)setDefinitionMap.get(setId);
            Map setProps = new SubsetParser().parse(setDefinition);

            if(((String)setProps.get("subset_Type")).equals("dynamic"))
            {
                borrowedMap.put("SUB_SET_ID", "DEFAULT_DYNAMIC_SUBSCRIPTION_SET");
                subscriptionSetProperties.put(setId + "." + "SUBSET_ACTION", reportGUID + "_" + "DEFAULT_DYNAMIC_SUBSCRIPTION_SET");
            }
            else 
            {
               borrowedMap.put("SUB_SET_ID", "DEFAULT_STATIC_SUBSCRIPTION_SET");                 
               subscriptionSetProperties.put(setId + "." + "SUBSET_ACTION", reportGUID + "_" + "DEFAULT_STATIC_SUBSCRIPTION_SET");
             }

            // get the default properties of the subscription set
            rs = retriever.executeQuery("getDefaultSubscriptionSetProperties", borrowedMap, iSrcServerGUID);
             
            while(rs.next())
            {
               String propertyName = rs.getString("MR_PROP_ID");//get the property name
               String propertyValue = rs.getString("MR_PROP_VALUE");//get the property value
               String objectType = rs.getString("MR_OBJECT_TYPE");//get the obj type
               if (objectType.equals("1013")) 
               { 
                   // subscription set
                   if(propertyName.equals("PHYSICAL_ID") && propertyValue != null)
                       physicalIdExists = true;
               }
               // the default set's slice, when the set has none of its own, and the site's default answer
               if (objectType.equals("1017") && propertyName.equals("DEFAULT_SLICE_BY"))
               {
                   if (sliceByPropertyValue.equals(""))
                       sliceByPropertyValue = propertyValue;
                   
               }
               if (objectType.equals("1001") && propertyName.equals("SITE_DEFAULT_ANSWER"))
                   defaultAnswerPropertyValue = propertyValue;
            }

            rs.beforeFirst();   //set the rs back to the first
        }

        HashMap questionIdPhysicalId = new HashMap();
        
        while(rs.next())
        {
            String objectType = rs.getString("MR_OBJECT_TYPE");
            if (objectType.equals("1011") && rs.getString("MR_PROP_ID").equals("PHYSICAL_ID"))
                questionIdPhysicalId.put(rs.getString("MR_OBJECT_ID"), rs.getString("MR_PROP_VALUE"));    
        }

        rs.beforeFirst();   //set the rs back to the first
        while(rs.next())
        {
            String objectID = rs.getString("MR_OBJECT_ID");
            String objectType = rs.getString("MR_OBJECT_TYPE");
            String propName = rs.getString("MR_PROP_ID");
            String propValue = rs.getString("MR_PROP_VALUE");
            if (objectType.equals("1013"))
            {
                questionPropertiesMap.put(setId + "." + propName, propValue);
            }
            else if (objectType.equals("1011"))
            {
                   String physicalId = (String)questionIdPhysicalId.get(objectID);
                subscriptionSetProperties.put(physicalId + "." + propName, propValue);
                
                if(!questionIds.contains(physicalId))
                    questionIds.add(physicalId);
            }
        }

        if (sliceByPropertyValue != null && !sliceByPropertyValue.equals(""))
            questionPropertiesMap.put("DEFAULT_SLICE_BY", sliceByPropertyValue); 
        else if (defaultAnswerPropertyValue != null && !defaultAnswerPropertyValue.equals(""))
            questionPropertiesMap.put("DEFAULT_SLICE_BY", defaultAnswerPropertyValue);
        else 
            questionPropertiesMap.put("DEFAULT_SLICE_BY", "subscription.USER_ID");
        
        return physicalIdExists;
    }

    /**
     * This controller method updates the preference objects selected by the user.
     * @param borrowedMap the request data
     *
     * @return a string containing an XML document representing whether the operation succeeded or failed.
     */
    protected static String updatePreferenceObjects(Map borrowedMap)
    {
        HashMap userSelectedQuestions = null;
        String sesID = null;
        String chID = null;
        String setId = null, serviceId = null;

        try
        {
            if(borrowedMap != null)
            {
                Set keySet = borrowedMap.keySet();
                Iterator keyIterator = keySet.iterator();

                while(keyIterator.hasNext())
                {
                    String borrowedMapKey = (String)keyIterator.next();
                    if(borrowedMapKey.equals("personalization"))
                        userSelectedQuestions = (HashMap)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("sessionID"))
                        sesID = (String)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("subsetID"))
                        setId = (String)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("channelID"))
                        chID = (String)borrowedMap.get(borrowedMapKey);
                    else if(borrowedMapKey.equals("serviceID"))
                        serviceId = (String)borrowedMap.get(borrowedMapKey);
                }
            }

            // Process this subscription
            HashMap subscription = new HashMap();
            HashMap session = new HashMap();
            session.put("SESSION_ID", sesID);
            subscription.put("CHANNEL_ID", chID);
            subscription.put("subsetID", setId);
            subscription.put("serviceID", serviceId);

            remapSession(session);

            // add subscription and session 
            Iterator keyIterator = session.keySet().iterator();
            while(keyIterator.hasNext())
            {
                String term = (String)keyIterator.next();
                subscription.put(term, session.get(term));
                subscription.put("subscription." + term, session.get(term));
            }

            processUpdatePreferenceRequest(subscription, userSelectedQuestions);

            return "<mi><er id='0' desc=''/></mi>";
        }
        catch(SubscriptionException se)
        {
            return se.getMessage();
        }
        catch(Exception e)
        {
            e.printStackTrace();

            logger.write(Level.SEVERE, "0x007",
                         new String[] {e.getMessage(), "addSubscription", CSubscription2Driver.class.getName()});

            return SubscriptionException.generateXML("0x007",
                                                     new String[] {e.getMessage(), "addSubscription", CSubscription2Driver.class.getName()});
        }
    }

    private static void processUpdatePreferenceRequest(Map borrowedMap, Map userSelectedQuestions) throws SubscriptionException, SQLException
    {
        HashMap questionPropertiesMap = new HashMap();
        HashMap subscriptionSetProperties = new HashMap();

        ArrayList questionList = new ArrayList();
        ArrayList profilePreferenceObjects = new ArrayList();

        String siteId = (String)borrowedMap.get("SITE_ID");
        String setId = (String)borrowedMap.get("subsetID");
        String serviceId = (String)borrowedMap.get("serviceID");

        // Get subscription set properties and question properties
        if(siteId != null && !siteId.equals("") && serviceId != null && !serviceId.equals("") && setId != null && !setId.equals(""))
            getSubscriptionSetProperties(siteId, serviceId, setId, questionPropertiesMap, subscriptionSetProperties, questionList);

        // Get default properties
        getDefaultQuestionProperties(userSelectedQuestions, subscriptionSetProperties, questionPropertiesMap, questionList);

        Set keySet = userSelectedQuestions.keySet();
        Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String questionId = (String)iterator.next();
            HashMap question = (HashMap)userSelectedQuestions.get(questionId);

            String mappedQuestionId = "qo." + questionId + ".";

            String preferenceId = (String)question.get("PREFERENCE_ID");
            String infoSourceId = (String)question.get("INFO_SOURCE_ID");

            borrowedMap.put(mappedQuestionId + "PREFERENCE_ID", preferenceId);
            borrowedMap.put(mappedQuestionId + "PROMPT_ANSWER", preferenceId);
            borrowedMap.put("PREFERENCE_OBJECT_ID", preferenceId);
            borrowedMap.put("PREFERENCE_OBJECT", preferenceId);
            borrowedMap.put("QUESTION_OBJECT_ID", questionId);
            borrowedMap.put("INFORMATION_SOURCE_ID", infoSourceId);

            CPersonalizationDriver.deletePreferenceObject(borrowedMap);
        }

        // do only delete specified by the preference ids
        processQuestionDeletes(borrowedMap, questionPropertiesMap, questionList, profilePreferenceObjects);    

        // now do insert for default
        processQuestionsForInsert(userSelectedQuestions, questionPropertiesMap, borrowedMap);    
    }

    /**
     * This method fills in the default properties of the user selected questions.
     *
     * @param userSelectedQuestions contains the question objects selected by the user
     * @param subscriptionSetProperties contains the properties of the subscription set, including DEFAULT_SLICE_BY
     * @param questionPropertiesMap contains the default question values
     * @param questionList contains the list of questions associated with a subscription set.
     */
    private static void getDefaultQuestionProperties(Map userSelectedQuestions, Map subscriptionSetProperties, HashMap questionPropertiesMap, ArrayList questionList)
    {
        if(userSelectedQuestions != null)
        {
            Set keySet = userSelectedQuestions.keySet(); 
            Iterator setIterator = keySet.iterator();

            while (setIterator.hasNext())
            {
                String questionId = (String)setIterator.next();

                HashMap question = (HashMap) userSelectedQuestions.get(questionId);
                if(question != null)
                {
                    String questionType = null;
                    String sourceType = null;
                    String sliceProperty = null;

                    questionType = (String)question.get("QUESTION_TYPE");
                    if(questionType == null)
                        questionType = "0";

                    sourceType = (String)question.get("INFO_SOURCE_ID");

                    sliceProperty = (String)subscriptionSetProperties.get("DEFAULT_SLICE_BY");

                    if(sliceProperty == null
                       || sliceProperty.equals(""))
                        sliceProperty = "subscription.SUBSCRIPTION_ID";

                    if(!questionPropertiesMap.containsKey(questionId + "." + "QUESTION_TYPE")
                       || questionPropertiesMap.get(questionId + "." + "QUESTION_TYPE") == null
                       || questionPropertiesMap.get(questionId + "." + "QUESTION_TYPE").equals(""))
                        questionPropertiesMap.put(questionId + "." + "QUESTION_TYPE", questionType);
                    if(!questionPropertiesMap.containsKey(questionId + "." + "IS_ID")
                       || questionPropertiesMap.get(questionId + "." + "IS_ID") == null
                       || questionPropertiesMap.get(questionId + "." + "IS_ID").equals(""))
                        questionPropertiesMap.put(questionId + "." + "IS_ID", sourceType);
                    if(!questionPropertiesMap.containsKey(questionId + "." + "SLICED_BY")
                       || questionPropertiesMap.get(questionId + "." + "SLICED_BY") == null
                       || questionPropertiesMap.get(questionId + "." + "SLICED_BY").equals(""))
                        questionPropertiesMap.put(questionId + "." + "SLICED_BY", sliceProperty);

                    if(!questionList.contains(questionId))
                        questionList.add(questionId);
                }
            }
        }
    }

    //----------------------------------
    // Inline class to contain strings in an Object
    //----------------------------------
    private static class PubItmInfoHolder
    {
        private String PubID;
        private String ITMID;
        private String ITMName;
        private String LocaleID;

        PubItmInfoHolder(String sPubID, String sITMID, String sITMName, String sLocaleID)
        {
            PubID = sPubID;
            ITMID = sITMID;
            ITMName = sITMName;
            LocaleID = sLocaleID;
        }

        public String GetKey()
        {
            return PubID;
        }
        public String GetITMID()
        {
            return ITMID;
        }
        public String GetITMName()
        {
            return ITMName;
        }
        public String GetLocaleID()
        {
            return LocaleID;
        }
    }

    //----------------------------------
    // Inline class which parses a publication definition and an ITM definition and
    // builds the <formats> XML of the ITM. If the publication has elective documents,
    // their document definitions are read to determine the document types; otherwise
    // a default HTML format is written.
    //----------------------------------
    private static class PubITMDefinitionParser
    {
        // These are for holding onto the stream objects and input SAX helper objects
        private InputSource ITMInputSource = null;
        private InputSource PubInputSource = null;
        private String sPublicationDefinition = null;
        private String sITMDefinition = null;
        private String sSiteID = null;
        // holds onto the prog id of this ITM
        public String sITMProgID = null;

        // holds a mapped collection of ITM defintion section names that are NOT allowed in
        // a formatted document as a result of rules with a maximum count of 0 on the ITM
        public Map ITMDef_FormattedContent_NotAllowedSections = new HashMap();

        // Stores the xml in String format in StringBuffer
        public StringBuffer sXML = new StringBuffer(100);

        //Constructor which stores the definitions and parses them
        PubITMDefinitionParser(String sPubDef, String sITMDef, String sSiteID)
        {
            this.sSiteID = sSiteID;
            sPublicationDefinition = sPubDef;
            sITMDefinition = sITMDef;
            ParseDefinitions();
        }

        //---------------------------------------------------
        //Main Parser which parses the definitions, and populates all the necessary collections
        //---------------------------------------------------
        private void ParseDefinitions()
        {
            try
            {
                ITMDefSAXHandler oITMDefSAXhandler = this.new ITMDefSAXHandler();
                PubDefSAXHandler oPubDefSAXhandler = this.new PubDefSAXHandler();

                ITMInputSource = new InputSource(new BufferedReader(new StringReader(sITMDefinition)));
                PubInputSource = new InputSource(new BufferedReader(new StringReader(sPublicationDefinition)));

                SAXSupport.getInstance().parse(ITMInputSource, oITMDefSAXhandler);
                SAXSupport.getInstance().parse(PubInputSource, oPubDefSAXhandler);

                // set the ITM Prog ID on ourselves
                this.sITMProgID = oITMDefSAXhandler.sITMProgID;

                // keep the section names which are not allowed in formatted documents
                ITMDef_FormattedContent_NotAllowedSections = new HashMap();
                ITMDef_FormattedContent_NotAllowedSections.putAll(oITMDefSAXhandler.NotAllowedSections);

                //Check the ID list is there or not.
                if((oPubDefSAXhandler.ElectiveDocumentIDs != null)
                   && !oPubDefSAXhandler.ElectiveDocumentIDs.isEmpty())
                {
                    //Setup a default document definition parser object
                    DocDefinitionGenerator oDocDefinitionParserObject;

                    // At least 1 value in there.  Let's iterate through it
                    //and build the quoted, comma separated list of document IDs for the query
                    ListIterator ListIteratorForIDs = oPubDefSAXhandler.ElectiveDocumentIDs.listIterator();

                    Object oTemp = null;
                    String sDocumentIDs_PartialWhere = "";
                    DocID_SectionName_Holder oSectionNameInfo;
                    String sPdf;

                    while(ListIteratorForIDs.hasNext())
                    {
                        oTemp = ListIteratorForIDs.next();
                        oSectionNameInfo = (DocID_SectionName_Holder)oTemp;

                        if(sDocumentIDs_PartialWhere.length() > 0)
                        {
                            sDocumentIDs_PartialWhere += "," + "'" + oSectionNameInfo.GetDocumentID() + "'";
                        }
                        else
                        {
                            sDocumentIDs_PartialWhere = "'" + oSectionNameInfo.GetDocumentID() + "'";
                        }
                    }

                    //Create a default Document Definition Parser with the list of Document IDs which we're going to use to
                    //parse out the definitions.
                    oDocDefinitionParserObject = this.new DocDefinitionGenerator(sDocumentIDs_PartialWhere, sSiteID);
                    oDocDefinitionParserObject.GenerateDocumentDefinitions();

                    ListIterator iLister = oPubDefSAXhandler.ElectiveDocumentIDs.listIterator();
                    sXML.append("<formats>");

                    while(iLister.hasNext())
                    {
                        oSectionNameInfo = (DocID_SectionName_Holder)iLister.next();

                        sXML.append("<value");

                        //logic for Zip
                        Integer oZipLookup = null;

                        if(oPubDefSAXhandler.bAdminLevelZippingSettings == true)
                        {
                            oZipLookup = new Integer("8");
                        }
                        else if(ITMDef_FormattedContent_NotAllowedSections.containsKey(oSectionNameInfo.GetSectionName()))
                        {
                            oZipLookup = new Integer("4");
                        }
                        else
                        {
                            oZipLookup = new Integer("2");
                        }
                        sXML.append(" " + "Zip" + "='" + oZipLookup.intValue() + "'");

                        DocDefinitionGenerator.DocID_TypeInfoHolder oHolder = (DocDefinitionGenerator.DocID_TypeInfoHolder)oDocDefinitionParserObject.oMapDocTypeInfoHolder.get(oSectionNameInfo.GetDocumentID());
                        //we have the document type, and we can figure out whether this is a pdf or not.
                        if(oHolder.GetDocumentTypeNumber().intValue() == new Integer("8").intValue())
                        {
                            sPdf = new String("Yes");
                        }
                        else
                        {
                            sPdf = new String("No");
                        }

                        String sViewMode;
                        if(oHolder.GetDocumentTypeNumber().intValue() == new Integer("2").intValue())
                        {
                            sViewMode = "1";
                        }
                        else
                        {
                            sViewMode = "3";
                        }

                        sXML.append(" " + "PDF" + "='" + sPdf.toString() + "'");
                        sXML.append(" " + "ViewMode" + "='" + sViewMode.toString() + "'");
                        sXML.append(" " + "DocType" + "='" + oHolder.GetDocumentTypeName().toString() + "'>");
                        sXML.append(oHolder.GetDocumentTypeNumber().toString() + "</value>");
                    }
                    sXML.append("</formats>");
                }
                // Add default values
                else{ 

                    sXML.append("<formats>");
                    sXML.append("<value ");
                    sXML.append("Zip" + "='1' ");
                    sXML.append("DocType" + "='" + "HTML" + "' ");
                    sXML.append("ViewMode" + "='" + "3" + "' ");
                    sXML.append("PDF" + "='" + "No" + "'>");
                    sXML.append("4" + "</value>");
                    sXML.append("</formats>");                        
                }  
            }
            catch(Exception e)
            {
                e.printStackTrace();
                System.err.println(e.toString());
            }
        }   //End - Parser method for populating the maps and collections


        //----------------------------------
        //Inline class for helping in figuring out which sections are not allowed in formatted documents
        //----------------------------------
        private class ITMDefSAXHandler extends DefaultHandler
        {
            StringBuffer value = new StringBuffer();
            private boolean bParsingRule;
            private boolean bParsingDocumentTypes;
            private boolean bParsingRuleType;
            private boolean bParsingRuleDocCount;
            private boolean bParsingRuleDocTypeInverted;
            private boolean bParsingSectionNames;

            private boolean bRuleAppliesToFormattedDocument;
            private boolean bFormattedDocTypePresentInDocTypes;
            private boolean bDocTypeInvertedFlag;
            private int iRuleType;
            private int iRuleCount;

            // admin_progid attribute of the itm_definition element
            private String sITMProgID = null;

            public Map NotAllowedSections = new HashMap();

            // The section names of the current rule are contained here.
            // The key and value are the Section name
            public Map SectionNames = new HashMap();


            public void startElement(String namespaceURI, String sName,
                                     String sQName, Attributes attributes)
            {
                if(sName.equals("Rule")){
                    bParsingRule = true;
                }
                else if(sName.equals("DocTypeInverted"))
                {
                    bParsingRuleDocTypeInverted = true;
                }
                else if(sName.equals("Type"))
                {
                    bParsingRuleType = true;
                }
                else if(sName.equals("DocumentTypes"))
                {
                    bParsingDocumentTypes = true;
                }
                else if(sName.equals("Count"))
                {
                    bParsingRuleDocCount = true;
                }
                else if(sName.equals("Sections"))
                {
                    bParsingSectionNames = true;
                }
                else if(sName.equals("itm_definition"))
                {
                    sITMProgID = attributes.getValue("admin_progid");
                }
            }

            public void characters(char[] cha, int start, int length)
            { 
                value.append(cha, start, length); 
            }

            public void endElement(String sNamespace, String sName, String sQualifiedName)
            {
                String sTrimmedTerminatedBuffer = value.toString().trim();
                //Clear the string buffer
                value.setLength(0);

                try
                {
                    if(bParsingRuleDocTypeInverted)
                    {
                        bDocTypeInvertedFlag = new Boolean(sTrimmedTerminatedBuffer).booleanValue();
                    }
                    else if(bParsingRuleType)
                    {
                        iRuleType = new Integer(sTrimmedTerminatedBuffer).intValue();
                    }
                    else if(bParsingDocumentTypes)
                    {
                        if(sTrimmedTerminatedBuffer.equals("1"))
                        {
                            bFormattedDocTypePresentInDocTypes = true;
                        }
                    }
                    else if(bParsingRuleDocCount)
                    {
                        iRuleCount = new Integer(sTrimmedTerminatedBuffer).intValue();
                    }
                    // Store the section name in the collection
                    else if(bParsingSectionNames)
                    {
                        if(!SectionNames.containsKey(sTrimmedTerminatedBuffer)) {
                              SectionNames.put(sTrimmedTerminatedBuffer, sTrimmedTerminatedBuffer);
                        }
                    }
                }
                catch(Exception e)
                {
                    System.err.println(e.toString());
                    e.printStackTrace();
                }

                if(sName.equals("Rule")){
                    bParsingRule = false;
                    // XOR - the rule applies to formatted documents unless inverted
                    if(bFormattedDocTypePresentInDocTypes ^ bDocTypeInvertedFlag)
                    {
                        bRuleAppliesToFormattedDocument = true;
                    }

                    if(bRuleAppliesToFormattedDocument && iRuleType == 1 && iRuleCount == 0) {
                        NotAllowedSections.putAll(SectionNames);
                    }
                    
                    //Reset the control booleans
                    bParsingRuleDocCount = false;
                    bFormattedDocTypePresentInDocTypes = false;
                    iRuleType = 0;
                    bDocTypeInvertedFlag = false;
                    bRuleAppliesToFormattedDocument = false;
                    
                    SectionNames.clear();

                }    
                else if(sName.equals("DocTypeInverted"))
                {
                    bParsingRuleDocTypeInverted = false;
                }
                else if(sName.equals("Type"))
                {
                    bParsingRuleType = false;
                }
                else if(sName.equals("DocumentTypes"))
                {
                    bParsingDocumentTypes = false;
                }
                else if(sName.equals("Count"))
                {
                    bParsingRuleDocCount = false;
                }
                else if(sName.equals("Sections"))
                {
                    bParsingSectionNames = false;
                }
            }
        } // End - ITMDefSAXHandler


        //----------------------------------
        //Inline class for helping in figuring out which documents are Elective in the
        //Publication Definition
        //----------------------------------
        private class PubDefSAXHandler extends DefaultHandler
        {
            // a flag which we'll set to true if we're parsing a
            //document section in the publication definition
            private boolean bParsingDocSectionDef;

            //document is elective
            private boolean bElectiveDocument;

            //stores the current section name
            private String sCurrentSectionName = null;

            //stores the current elective doc id
            private String sCurrentElectiveDocID = null;

            //flag that indicates if admin level zipping settings are set
            private boolean bAdminLevelZippingSettings;

            //a collection of doc id - section name pairs
            LinkedList ElectiveDocumentIDs = new java.util.LinkedList();

            public void startElement(String namespaceURI, String sName,
                                     String sQName, Attributes attributes)
            {
                try
                {
                    if(sName.equals("docsection_definition"))
                    {
                        bParsingDocSectionDef = true;
                        // we'll take a look at which ones are elective
                        Integer oTemp = new Integer(attributes.getValue("elective_flag"));
                        // 1==not elective; 0==elective
                        if(oTemp.intValue() == 0)
                        {
                            bElectiveDocument = true;
                            sCurrentSectionName = attributes.getValue("section");
                        }
                    }
                    else if(sName.equals("document"))
                    {
                        //For elective findings, we want to add them to our collection of IDs
                        if(bElectiveDocument)
                        {
                            //Get the ID for the Doc Info collection obj
                            sCurrentElectiveDocID = attributes.getValue("bcid");

                            DocID_SectionName_Holder oHolder = new DocID_SectionName_Holder(sCurrentElectiveDocID, sCurrentSectionName);
                            ElectiveDocumentIDs.add(oHolder);
                        }
                    }
                    else if (sName.equals("publication_definition")) {

                        // Is the zip_section field been set at the administration level ?
                        Object oTemp = null;
                        oTemp = attributes.getValue("zip_section");

                        if(oTemp != null && ((String)oTemp).length() > 0)
                        {
                            bAdminLevelZippingSettings = true;
                        }
                    }
                }
                catch(NumberFormatException e)
                {
                    System.err.println(e.toString());
                }
                catch(Exception e)
                {
                    System.err.println(e.toString());
                    e.printStackTrace();
                }
            }

            public void endElement(String sNamespace, String sName, String sQualifiedName)
            {
                if(sName.equals("docsection_definition"))
                {
                    bParsingDocSectionDef = false;
                    bElectiveDocument = false;
                    sCurrentSectionName = null;
                }
                else if(sName.equals("document"))
                {
                    sCurrentElectiveDocID = null;
                }
            }
        }//End - PubDefSAXHandler


        /*
        ** This class queries the definitions of the elective documents and parses them
        ** to determine the document type number and name, i.e. if document_type=4
        ** then the name is HTML
        */
        private class DocDefinitionGenerator
        {
            private Map oMapDocTypeInfoHolder = new HashMap();
            private String sDocumentIDs = null;
            private String sSiteID = null;
            private DocQueryExecutor oQueryExecutor = null;

            DocDefinitionGenerator(String sDocumentIDs, String sSiteID)
            {
                this.sSiteID = sSiteID;
                this.sDocumentIDs = sDocumentIDs;
            }

            public void GenerateDocumentDefinitions()
            {
                DocID_TypeInfoHolder oHolder = null;             //holds document information
                DocDefSAXHandler oDocDefSaxHandler = null;       //pointer to the SAXhandler
                InputSource oDocDefinitionInputSource = null;    //pointer to the input source of the document
                String sDocID = null;                            //holds document id
                String sDocDefn = null;                          //holds the definition of the document
                Set oDocIDDefnSet = null;                        //entries of document id and complete definition

                Map.Entry oMapEntryPair;

                try
                {
                    oQueryExecutor = this.new DocQueryExecutor(sSiteID);
                    oQueryExecutor.ExecuteQueryForDocumentDefinitions(sDocumentIDs);

                    oDocDefSaxHandler = this.new DocDefSAXHandler();

                    //Iterate through the complete definitions and parse each of them
                    oDocIDDefnSet = oQueryExecutor.oDocDefConcatenator.CompleteDefContainer.entrySet();
                    for(Iterator iDocIDSet = oDocIDDefnSet.iterator(); iDocIDSet.hasNext() ;)
                    {
                        oMapEntryPair = (Map.Entry)iDocIDSet.next();
                        //Get the mapped values
                        sDocID = oMapEntryPair.getKey().toString();
                        sDocDefn = oMapEntryPair.getValue().toString();

                        //Parse the def and add it to your resultset
                        oDocDefinitionInputSource = new InputSource(new BufferedReader(new StringReader(sDocDefn)));

                        SAXSupport.getInstance().parse(oDocDefinitionInputSource, oDocDefSaxHandler);
                        oHolder = this.new DocID_TypeInfoHolder(sDocID, oDocDefSaxHandler.DocumentTypeName, oDocDefSaxHandler.DocumentType);
                        oMapDocTypeInfoHolder.put(sDocID, oHolder);
                    }

                    //we have all of our types in the collection
                }
                catch(Exception e)
                {
                    System.err.println(e.toString());
                    e.printStackTrace();
                }
            }   //EndFunction - GenerateDocumentDefinitions()

            //---------------------
            // Looks up the type info of a document id; the values are not returned to the caller
            //---------------------
            public void GetTypeInfoForDocumentID(String sID, String sTypeName, Integer iTypeNumber)
            {
                if(this.oMapDocTypeInfoHolder.containsKey(sID))
                {
                    DocID_TypeInfoHolder oHolder = (DocID_TypeInfoHolder)this.oMapDocTypeInfoHolder.get(sID);
                    sTypeName = oHolder.GetDocumentTypeName();
                    iTypeNumber = oHolder.GetDocumentTypeNumber();
                }
            }


            //----------------------
            // Inline class to contain document information in map
            //----------------------
            private class DocID_TypeInfoHolder
            {
                private String sDocumentID = null;
                private String sDocumentTypeName = null;
                private Integer DocumentType = null;
                DocID_TypeInfoHolder(String sID, String sName, Integer iType)
                {
                    sDocumentID = sID;
                    sDocumentTypeName = sName;
                    DocumentType = iType;
                }

                public String GetDocumentTypeName()
                {
                    return sDocumentTypeName;
                }
                public Integer GetDocumentTypeNumber()
                {
                    return DocumentType;
                }
                public String GetDocumentID()
                {
                    return sDocumentID;
                }
            }

            //----------------------
            //  Queries the document definitions and concatenates their chunks
            //  Not currently thread safe
            //----------------------
            private class DocQueryExecutor
            {
                private String siteID = null;
                public Sequenced_Def_Concatenator oDocDefConcatenator = null;

                //---------------------------------
                //Constructor
                //---------------------------------
                DocQueryExecutor(String sSiteID)
                {
                    this.siteID = sSiteID;
                    oDocDefConcatenator = new Sequenced_Def_Concatenator();
                }

                //---------------------------------
                // Setup parameters, execute the query and collect the definitions
                //---------------------------------
                public void ExecuteQueryForDocumentDefinitions(String sDocumentIDs)
                {
                    RowSet rs = null;
                    String sDocID = null;
                    String sDocDefn = null;
                    Integer oDocSequence = null;

                    try
                    {
                        Map borrowedMap = new HashMap();
                        borrowedMap.put("DOCUMENT_IDS", sDocumentIDs);
                        rs = CSubscription2Driver.retriever.executeQuery("getDocumentDefinitions", borrowedMap, this.siteID);
                        // Get the complete definition.
                        while(rs.next())
                        {
                            sDocID = rs.getString("DOCUMENT_ID");
                            sDocDefn = rs.getString("DOCUMENT_DEFN");
                            oDocSequence = new Integer(rs.getString("DOCUMENT_SEQ"));
                            oDocDefConcatenator.AddNewSequence(sDocID, sDocDefn, oDocSequence);
                        }
                        //Concatenate the chunks into complete definitions
                        oDocDefConcatenator.GenerateCompleteDefinitions();
                    }
                    catch(Exception e)
                    {
                        System.err.println(e.toString());
                        e.printStackTrace();
                    }
                }            
            }// End - DocQueryExecutor

            //----------------------
            //Parser for the definitions of each document to determine a document type.
            //----------------------
            private class DocDefSAXHandler extends DefaultHandler
            {
                private Integer DocumentType = null;
                private String DocumentTypeName = null;

                public void startElement(String namespaceURI, String sName, String sQualifiedName, Attributes oAtts)
                {
                    if(sName.equals("document_definition"))
                    {
                        DocumentType = new Integer(oAtts.getValue("document_type"));

                        if(DocumentType.intValue() == 4)
                        {
                            DocumentTypeName = "HTML";
                        }
                        else if(DocumentType.intValue() == 3)
                        {
                            DocumentTypeName = "Excel";
                        }
                        else if(DocumentType.intValue() == 8)
                        {
                            DocumentTypeName = "PDF";
                        }
                        else if(DocumentType.intValue() == 2)
                        {
                            DocumentTypeName = "PlainText";
                        }
                        else if(DocumentType.intValue() == 9)
                        {
                            DocumentTypeName = "Streaming";
                        }
                        else if(DocumentType.intValue() == 10)
                        {
                            DocumentTypeName = "MHT-Swf";
                        }
                        else if(DocumentType.intValue() == 11)
                        {
                            DocumentTypeName = "HTML-Swf";
                        }
                        else
                        {
                            DocumentTypeName = "Unknown";
                        }
                    }
                }    //EndFunctionEvent - startElement()
            }//End Inline class - Parser for the document definition

        }//End - DocDefinitionGenerator




        //----------------------------------
        //Inline class for containing the ID->Name link from PubDef
        //----------------------------------
        private class DocID_SectionName_Holder
        {

            private String sDocumentID = null;
            private String sSectionName = null;

            DocID_SectionName_Holder(String sID, String sConName)
            {
                sDocumentID = sID;
                sSectionName = sConName;
            }
            public String GetDocumentID()
            {
                return sDocumentID;
            }
            public String GetSectionName()
            {
                return sSectionName;
            }
        }// End DocumentID mapping to publication container-object

    }//EndClass - PubITMDefinitionParser


    //----------------------------------
    // Inline class which collects definition chunks per object id and
    // joins them in sequence order
    //----------------------------------
    // Keep the string concatination of multiple bulk elements in one place to make it easy to alter
    private static class Sequenced_Def_Concatenator
    {

        private Map SequencedObject_DefContainer = null;
        private Map CompleteDefContainer = null;
        Sequenced_Def_Concatenator()
        {
            SequencedObject_DefContainer = new HashMap();
        }
    

        public void AddNewSequence(String sObjectID, String sDef, Integer iSequence)
        {
            //TreeMap - key is the sequence number, value is the definition chunk
            SortedMap oTreeMap = null;
            if(SequencedObject_DefContainer.containsKey(sObjectID))
            {
                oTreeMap = (SortedMap)SequencedObject_DefContainer.get(sObjectID);
            }
            else
            {
                oTreeMap = new TreeMap();
                SequencedObject_DefContainer.put(sObjectID, oTreeMap);
            }
    
            //Add the definition chunk unless its sequence is already present
            if(!oTreeMap.containsKey(iSequence))
            {
                oTreeMap.put(iSequence, sDef);
            }
        }
    
        public String GetCompleteDefFromID(String sID)
        {
            if(CompleteDefContainer.equals(null))
            {
                return null;
            }
            else if(CompleteDefContainer.containsKey(sID))
            {
                return CompleteDefContainer.get(sID).toString();
            }
    
            return null;
        }
    
        public void GenerateCompleteDefinitions()
        {
    
            Map.Entry oMap_ITMSequence_Data;
            Map.Entry oMap_PubSequence_Data;
       
            String sDefinitionFragment = null;
            String sCompleteDefinition = new String();
            String sObjectID = null;
    
            //For each object id we need an entry with the definition
            //concatenated in sequence order
            CompleteDefContainer = new HashMap();
    
            try
            {
                for(Iterator iSetElement = SequencedObject_DefContainer.entrySet().iterator(); iSetElement.hasNext() ;)
                {
                    oMap_ITMSequence_Data = (Map.Entry)iSetElement.next();
    
                    //get the id so that we can search for it later
                    sObjectID = oMap_ITMSequence_Data.getKey().toString();
    
                    // Get the data, and concatinate it in a sorted order
                    for(Iterator iSortedMapElementIterator = ((SortedMap)oMap_ITMSequence_Data.getValue()).entrySet().iterator(); iSortedMapElementIterator.hasNext() ;)
                    {
    
                        oMap_PubSequence_Data = (Map.Entry)iSortedMapElementIterator.next();
                        // Strip off the first and last character of each chunk
                        sDefinitionFragment = oMap_PubSequence_Data.getValue().toString();
                        sDefinitionFragment = sDefinitionFragment.substring(1, sDefinitionFragment.length() - 1);
                        sCompleteDefinition += sDefinitionFragment;
                    }
    
                    if(!CompleteDefContainer.containsKey(sObjectID))
                    {
                        CompleteDefContainer.put(sObjectID, sCompleteDefinition);
                    }
    
                    sCompleteDefinition = new String();
                }   //EndFor - Iterate through the objects
    
                //Clear the chunks since they have no value outside of the above loop
                SequencedObject_DefContainer.clear();
            }
            catch(Exception e)
            {
                System.err.println(e.toString());
                e.printStackTrace();
            }
        }//EndFunc - GenerateCompleteDefinitions()
    }
}
