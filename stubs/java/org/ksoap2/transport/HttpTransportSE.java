// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE (not served): POSTs the envelope
// to the endpoint with HttpURLConnection and the SOAPAction header, then parses the reply into
// envelope.bodyIn. A transport error, a non-XML reply or a SOAP Fault throws IOException.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url) {
		this(url, 20000);
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] request = envelope.toXml().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			String action = soapAction == null ? "" : soapAction;
			if (envelope.version == SoapEnvelope.VER12) {
				conn.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + action + "\"");
			} else {
				conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
				conn.setRequestProperty("SOAPAction", "\"" + action + "\"");
			}
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream out = conn.getOutputStream();
			out.write(request);
			out.close();

			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			byte[] reply = in == null ? new byte[0] : readAll(in);
			// A fault usually comes with status 500; parse it so its faultstring is reported.
			if (code >= 400 && reply.length == 0) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			try {
				envelope.parse(reply);
			} catch (IOException e) {
				if (code >= 400 && !e.getMessage().startsWith("SOAP fault")) {
					throw new IOException("HTTP " + code + " from " + url);
				}
				throw e;
			}
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = in.read(buf)) != -1) {
				bo.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return bo.toByteArray();
	}
}
