// Stand-in for the unavailable plist library, written for this project: only what the framework uses.
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Bool;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.Real;

import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler building the plist tree: dict, array, key, string, integer, real, true and false,
 * nested to any depth. Other value elements (date, data) are skipped.
 */
public class PListXMLHandler extends DefaultHandler
{
	private PList plist;
	// open dicts and arrays, innermost last, with the dict key each one will be stored under
	private ArrayList<PListObject> containers = new ArrayList<PListObject>();
	private ArrayList<String> containerKeys = new ArrayList<String>();
	private String key;
	private StringBuilder text = new StringBuilder();

	public PList getPlist()
	{
		return plist;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	{
		// never fetch the DOCTYPE's DTD from the network
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startDocument()
	{
		plist = null;
		containers.clear();
		containerKeys.clear();
		key = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		text.setLength(0);
		String name = qName.length() > 0 ? qName : localName;
		if (name.equals("dict") || name.equals("array"))
		{
			containers.add(name.equals("dict") ? new Dict() : new Array());
			containerKeys.add(key);
			key = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		String name = qName.length() > 0 ? qName : localName;
		String value = text.toString();
		// Real, true and false drop their text here: every real is an empty Real, and true and
		// false both give a bare Bool. The library instead stores the number and which truth value
		// it was.
		if (name.equals("key"))
			key = value;
		else if (name.equals("string"))
			add(new com.longevitysoft.android.xml.plist.domain.String(value));
		else if (name.equals("integer"))
			add(new com.longevitysoft.android.xml.plist.domain.Integer(Integer.parseInt(value.trim())));
		else if (name.equals("real"))
			add(new Real());
		else if (name.equals("true") || name.equals("false"))
			add(new Bool());
		else if (name.equals("dict") || name.equals("array"))
		{
			int last = containers.size() - 1;
			PListObject done = containers.remove(last);
			key = containerKeys.remove(last);
			add(done);
		}
	}

	private void add(PListObject obj)
	{
		if (containers.isEmpty())
		{
			plist = new PList(obj);
			return;
		}
		PListObject parent = containers.get(containers.size() - 1);
		if (parent instanceof Dict)
		{
			if (key != null)
				((Dict) parent).getConfigMap().put(key, obj);
			key = null;
		}
		else
			((Array) parent).add(obj);
	}
}
