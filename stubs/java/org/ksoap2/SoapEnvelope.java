// Stand-in for ksoap2's org.ksoap2.SoapEnvelope (not served): part of a small working SOAP
// client. Holds the SOAP version and the outgoing/incoming bodies; writes the request envelope
// and reads the reply envelope.
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapEnvelope {

	/** SOAP 1.0/1.1 use the same envelope namespace and the SOAPAction header. */
	public static final int VER10 = 100;
	public static final int VER11 = 110;
	public static final int VER12 = 120;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";

	/** The request body: a SoapObject (method element with its properties). */
	public Object bodyOut;
	/** The reply body after a call: a SoapObject for the response element. */
	public Object bodyIn;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public String getEnvelopeNamespace() {
		return version == VER12 ? ENV2003 : ENV;
	}

	/** The request as XML text. */
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(getEnvelopeNamespace()).append("\"><v:Header /><v:Body>");
		if (bodyOut instanceof SoapObject) {
			writeBody(sb, (SoapObject) bodyOut);
		} else if (bodyOut != null) {
			sb.append(escape(bodyOut.toString()));
		}
		sb.append("</v:Body></v:Envelope>");
		return sb.toString();
	}

	/** Writes the method element; subclasses decide how the properties are qualified. */
	protected void writeBody(StringBuilder sb, SoapObject body) {
		sb.append("<n0:").append(body.getName()).append(" xmlns:n0=\"").append(escape(body.getNamespace())).append("\">");
		writeProperties(sb, body);
		sb.append("</n0:").append(body.getName()).append(">");
	}

	protected void writeProperties(StringBuilder sb, SoapObject object) {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			String name = object.getPropertyName(i);
			Object value = object.getProperty(i);
			sb.append('<').append(name);
			if (value == null) {
				sb.append(" />");
				continue;
			}
			sb.append('>');
			if (value instanceof SoapObject) {
				writeProperties(sb, (SoapObject) value);
			} else {
				sb.append(escape(value.toString()));
			}
			sb.append("</").append(name).append('>');
		}
	}

	/**
	 * Reads a reply envelope into bodyIn. A SOAP Fault throws IOException with its faultstring.
	 */
	public void parse(byte[] xml) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			throw new IOException("SOAP reply is not XML: " + e.getMessage());
		}
		Element body = firstChild(doc.getDocumentElement(), "Body");
		if (body == null) {
			throw new IOException("SOAP reply has no Body");
		}
		Element response = firstChild(body, null);
		if (response == null) {
			bodyIn = null;
			return;
		}
		if ("Fault".equals(localName(response))) {
			Element fs = firstChild(response, "faultstring");
			if (fs == null) {
				fs = firstChild(response, "Reason");
			}
			throw new IOException("SOAP fault: " + (fs == null ? response.getTextContent() : fs.getTextContent().trim()));
		}
		bodyIn = read(response);
	}

	private static SoapObject read(Element e) {
		SoapObject so = new SoapObject(e.getNamespaceURI(), localName(e));
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element c = (Element) n;
			if (firstChild(c, null) != null) {
				so.addProperty(localName(c), read(c));
			} else {
				so.addProperty(localName(c), c.getTextContent());
			}
		}
		return so;
	}

	private static Element firstChild(Element parent, String name) {
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(n)))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String localName(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	protected static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
