package com.ralrerix.subscription.utils;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler shared by the SAX parsers: warnings are ignored, errors stop the parse.
 */
public class ParserErrorHandler implements ErrorHandler
{
    public ParserErrorHandler()
    {
    }

    public void warning(SAXParseException e) throws SAXException
    {
    }

    public void error(SAXParseException e) throws SAXException
    {
        throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException
    {
        throw e;
    }
}
