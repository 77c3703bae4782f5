/*
 * Builds action templates from an XML action configuration through SAX callbacks. Each action
 * element at depth 2 collects per-platform SQL commands at depth 3 and a parameters block handled
 * by ParameterHandler. Any other element goes to XML2MapHandler as properties. When the action
 * element closes, one ActionEntryTemplate is stored under the action id. The valid platform ids
 * must already be in the shared repository when the handler is constructed. The per-action fields
 * carry state between callbacks and are reset at each action boundary.
 */
package com.ralrerix.subscription.configsql;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.factories.SharedRepositoryFactory;
import com.ralrerix.subscription.utils.PreparedStruct;
import com.ralrerix.subscription.utils.SAXSupport;
import com.ralrerix.subscription.utils.XML2MapHandler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigHandler extends DefaultHandler implements ErrorHandler {

    protected final static String TAG_ROOT="actions";
    protected final static String TAG_ACTION="action";
    protected final static String TAG_COMMAND="command";
    protected final static String TAG_PARAMETERS="parameters";

    protected final static String ATTRIBUTE_ID="id";
    protected final static String ATTRIBUTE_PREPARED="prepared";
    protected final static String ATTRIBUTE_TYPE="type";

    //Group administration
    protected final static String ATTRIBUTE_GROUP="group";
    protected final static String ATTRIBUTE_SITE="site";
    protected final static String ATTRIBUTE_GROUP_DSN="groupdsn";

    protected final static String TYPE_QUERY="query";
    protected final static String TYPE_UPDATE="update";
    protected final static String VALUE_YES="yes";
    protected final static String VALUE_NO="no";

    ParameterHandler parameterHandler;

    String tmp;
    StringBuffer value;
    /**
     * Nesting level of the current element, counted from 1 at the root. An element's role depends
     * on its tag name and this level together, so an action tag at any other level falls through
     * to the property handler.
     */
    int depth = 0;
    SAXSupport xmlUtil;

    /**
     * Destination for finished templates. Because one map is kept for the life of the handler,
     * templates accumulate across parse calls, and a repeated id is rejected even across files
     * parsed by the same handler.
     */
    Map /*String id, ActionEntryTemplate */ actionTemplates;
    Map /*String platform, PreparedStruct */ actionCommands;
    Map /*String name, String value*/ properties = new HashMap();

    String actionID, actionGroup, actionSite, actionGroupDSN;
    /**
     * Shared with parameterHandler, which fills it. Clearing it after each action does not affect
     * stored templates, because the ActionEntryTemplate constructor copies it.
     */
    ParameterMap actionParameters = new ParameterMap();
    PreparedStruct command;
    String commandPlatform;
    boolean commandPrepared;
    /**
     * A value of -1 means no command has been seen yet for the current action; the first command
     * sets it to query or update.
     */
    int actionType = -1;

    /**
     * Platform ids accepted as the id attribute of a command element.
     */
    Set /*String platform*/ platforms;

    /**
     * Utility method to initialze the configuration
     * @param staticActionTemplates a reference to a map that will hold the the action templates
     * @exception SubscriptionException
     */
    public ConfigHandler(Map staticActionTemplates) throws SubscriptionException {
        xmlUtil = SAXSupport.getInstance();
        init(staticActionTemplates);
    }

    protected void init(Map staticActionTemplates) throws SubscriptionException {
        // The platform set is read once, here. Any value that is not a Set, including an absent
        // entry, aborts construction with 0x009.
        Object p = SharedRepositoryFactory.create().get("__PLATFORMS");
        if(p != null && p instanceof Set) {
            this.platforms = (Set)p;
            if(staticActionTemplates == null)
                staticActionTemplates = (Map)new HashMap();
            actionTemplates = staticActionTemplates;
            actionCommands = new HashMap();
            // The parameter handler is bound to this actionParameters object, so the map must be
            // cleared between actions, never replaced.
            parameterHandler = new ParameterHandler(xmlUtil, actionParameters);
        } else {
            throw new SubscriptionException("0x009", new String[]{"__PLATFORMS"});
        }
    }

    /**
     * Utility method to load SQL configuration file
     * @param file the file with all known actions
     * @exception SAXException
     * @exception IOException
     */
    public void parse(File file) throws SAXException, IOException {
        xmlUtil.parse(new InputSource(new FileReader(file)), this, this);
    }

    public void parse(Reader xml) throws SAXException, IOException {
        xmlUtil.parse(new InputSource(xml), this, this);
    }

    public void startDocument() throws SAXException{
    }

    public void endDocument() throws SAXException{
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        depth++;
        // The text buffer restarts at every opening tag. A command's text is therefore the
        // character data after its start tag, including surrounding whitespace.
        value = new StringBuffer();

        if(TAG_ROOT.equalsIgnoreCase(qName) && depth == 1){
            // root element carries nothing to record
        } else if(TAG_ACTION.equalsIgnoreCase(qName) && depth == 2) {
            actionID = attributes.getValue(ATTRIBUTE_ID);
            actionGroup = attributes.getValue(ATTRIBUTE_GROUP);
            // A fresh properties map is made for each action because the template keeps this map
            // itself rather than a copy.
            properties = new HashMap();
            if(actionID == null) {
                throw new SAXException("", new SubscriptionException("0x35D"));
            }
            // An action without a group attribute must name both a site and a groupdsn. The id
            // check above runs first, so a missing id reports 0x35D before either of these errors.
            if(actionGroup == null){
                actionSite = attributes.getValue(ATTRIBUTE_SITE);
                actionGroupDSN = attributes.getValue(ATTRIBUTE_GROUP_DSN);
                if(actionSite == null)
                    throw new SAXException("", new SubscriptionException("0x377", new String[]{actionID}));
                if(actionGroupDSN == null)
                    throw new SAXException("", new SubscriptionException("0x35E", new String[]{actionID}));
            }
        } else if(TAG_COMMAND.equalsIgnoreCase(qName) && depth == 3) {
            commandPlatform = attributes.getValue(ATTRIBUTE_ID);
            // A command whose platform id is not in the platform set fails with 0x35C, naming the
            // platform and the action.
            if(!platforms.contains(commandPlatform)) {
                throw new SAXException("", new SubscriptionException("0x35C", new String[]{commandPlatform, actionID}));
            }
            tmp = attributes.getValue(ATTRIBUTE_PREPARED);
            // Only the value yes, in any letter case, marks the command as prepared; a missing
            // attribute or any other value means not prepared.
            commandPrepared = (tmp != null && tmp.equalsIgnoreCase(VALUE_YES));
        } else if(TAG_PARAMETERS.equalsIgnoreCase(qName) && depth == 3) {
            // The parameters start tag is forwarded to the pushed handler so that it sees its own
            // opening element.
            xmlUtil.pushContentHandler(parameterHandler);
            parameterHandler.startElement(namespaceURI, localName, qName, attributes);
        } else {
            try{
                // Any other element, at any level, becomes property data collected into the
                // current action's properties map.
                XML2MapHandler handler = new XML2MapHandler(xmlUtil, properties);
                xmlUtil.pushContentHandler(handler);
                handler.startElement(namespaceURI, localName, qName, attributes);
                // The element now belongs to the pushed handler, so the increment made on entry is
                // undone and depth stays at the enclosing level.
                depth--;
            }catch(SubscriptionException e){
                throw new SAXException("", e);
            }
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        depth--;
        if(TAG_COMMAND.equalsIgnoreCase(qName) && depth == 2) {
            // Classification uses a trimmed, upper-case copy of the text. For example, "  select *
            // from t" is a query and "Insert into t ..." is an update. Text starting with anything
            // else, such as WITH, is rejected with 0x35A.
            String command = value.toString().trim().toUpperCase();
            int commandType;
            if(command.startsWith("SELECT"))
                commandType = ActionEntry.TYPE_QUERY;
            else if(command.startsWith("UPDATE") ||
                    command.startsWith("DELETE") ||
                    command.startsWith("INSERT") ||
                    command.startsWith("CREATE") ||
                    command.startsWith("DROP"))
                commandType = ActionEntry.TYPE_UPDATE;
            else
                throw new SAXException("", new SubscriptionException("0x35A",
                                                                     new String[]{actionID}));
            // All commands of one action must share a type: a SELECT for one platform and a DELETE
            // for another fails with 0x359.
            if(actionType != -1 && actionType != commandType)
                throw new SAXException("", new SubscriptionException("0x359",
                                                                     new String[]{actionID}));

            actionType = commandType;
            // The stored SQL is the original, untrimmed text. Prepared commands get an empty list
            // and others get null. A second command with the same platform id replaces the first.
            actionCommands.put(commandPlatform,new PreparedStruct(value.toString(), commandPrepared ? new ArrayList() : null));

        } else if(TAG_ACTION.equalsIgnoreCase(qName) && depth == 1) {
            // A duplicate action id fails with 0x358 instead of replacing the earlier template.
            if(actionTemplates.containsKey(actionID)){
                throw new SAXException("", new SubscriptionException("0x358", new String[]{actionID}));
            }
            // A group attribute selects the group form of the template. Otherwise the site and
            // groupdsn values checked at the start tag are used.
            if(actionGroup != null){
                actionTemplates.put(actionID, new ActionEntryTemplate(
                                                 actionID, actionCommands, actionGroup, actionType, actionParameters, properties));
            }else{
                actionTemplates.put(actionID, new ActionEntryTemplate(
                                                 actionID, actionCommands, actionSite, actionGroupDSN, actionType, actionParameters, properties));
            }
            // Resets state for the next action. The template already holds its own copies of the
            // commands and parameters.
            actionCommands.clear();
            actionParameters.clear();
            actionType = -1;
        }
    }

    /**
     * Text can arrive in several chunks, so each chunk is appended rather than assigned.
     */
    public void characters(char[] chars, int start, int param) throws SAXException {
        value.append(chars, start, param);
    }

    /**
     * All three error callbacks only print the stack trace and return without throwing.
     */
    public void error (SAXParseException SAXparseexception) throws SAXException {
        SAXparseexception.printStackTrace();
    }

    public void fatalError (SAXParseException e) throws SAXException {
        e.printStackTrace();
    }

    public void warning (SAXParseException e) throws SAXException {
        e.printStackTrace();
    }
}
