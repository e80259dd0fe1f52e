// Stand-in for the unavailable plist library, written for this project: only what the framework uses.
package com.longevitysoft.android.xml.plist;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Parses plist XML from a stream into the handler set by setHandler().
 */
public class PListXMLParser
{
	private PListXMLHandler handler;

	public void setHandler(PListXMLHandler handler)
	{
		this.handler = handler;
	}

	public PListXMLHandler getHandler()
	{
		return handler;
	}

	public void parse(InputStream stream) throws IOException, SAXException, ParserConfigurationException
	{
		SAXParserFactory.newInstance().newSAXParser().parse(stream, handler);
	}
}
