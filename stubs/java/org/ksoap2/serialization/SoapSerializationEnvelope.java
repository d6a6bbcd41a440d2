// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (not served): the
// envelope callers fill with setOutputSoapObject/bodyOut and read with bodyIn/getResponse().
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** .NET style: the parameters are qualified with the method's namespace. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The reply's result: null for no value, the single value, or a Vector of all values when the
	 * response element has several.
	 */
	public Object getResponse() {
		if (!(bodyIn instanceof SoapObject)) {
			return bodyIn;
		}
		SoapObject so = (SoapObject) bodyIn;
		if (so.getPropertyCount() == 0) {
			return null;
		}
		if (so.getPropertyCount() == 1) {
			return so.getProperty(0);
		}
		Vector<Object> all = new Vector<Object>();
		for (int i = 0; i < so.getPropertyCount(); i++) {
			all.add(so.getProperty(i));
		}
		return all;
	}

	@Override
	protected void writeBody(StringBuilder sb, SoapObject body) {
		if (!dotNet) {
			super.writeBody(sb, body);
			return;
		}
		sb.append('<').append(body.getName()).append(" xmlns=\"").append(escape(body.getNamespace())).append("\">");
		writeProperties(sb, body);
		sb.append("</").append(body.getName()).append('>');
	}
}
