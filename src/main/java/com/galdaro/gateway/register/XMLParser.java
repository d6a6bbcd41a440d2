/*
 * Pulls the text of the resultCode and resultMsg elements out of a server XML reply into a
 * WebResultInfo, keeping the defaults for elements that are missing.
 */
package com.galdaro.gateway.register;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser {
	public WebResultInfo xmlPrase(String res) {
		WebResultInfo result = null;
		int resultCode = 3;	//3 means no result code was parsed, 0 is success
		String resultMsg = "";
		
		XmlPullParser parse = Xml.newPullParser();
		try {
			// res must not be null; WebServiceThread checks this before calling.
			parse.setInput(new StringReader(res));
			int type = parse.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (type) {
				case XmlPullParser.START_TAG:
					name = parse.getName();
					if ("resultCode".equals(name)) {
						// An empty element yields END_TAG here, so the default is kept.
						if (parse.next() == XmlPullParser.TEXT) {
							// Text such as 0 gives 0; non-numeric text throws
							// NumberFormatException, which is not caught here.
							resultCode = Integer.parseInt(parse.getText());
							parse.nextTag(); //skip endTag
						}
					} else if ("resultMsg".equals(name)) {
						if (parse.next() == XmlPullParser.TEXT) {
							resultMsg = parse.getText();
							parse.nextTag(); //skip endTag
						}
					}
					break;
				default:
					break;
				}
				
				type = parse.next();
			}
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return result;
		}
		
		result = new WebResultInfo(resultCode, resultMsg);
		
		return result;
	}
}
