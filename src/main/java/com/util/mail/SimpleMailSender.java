/*
 * Both send methods build the message through newMessage, which creates a session from the info's
 * properties and sets sender, recipient, subject and date. They then add the HTML body from
 * htmlPart, plus any attachments, and hand the message to Transport.send. Address, send and
 * attachment errors are logged and reported as false rather than thrown.
 */
package com.util.mail;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mail over SMTP with JavaMail. Signs in with the user name and password when the info
 * says setValidate(true). Each send returns true once the server has accepted the mail.
 */
public class SimpleMailSender {

	private static final String TAG = "SimpleMailSender";

	/** Sends the content as an HTML mail. */
	public boolean sendHtmlMail(MailSenderInfo mailInfo) {
		try {
			MimeMessage msg = newMessage(mailInfo);
			MimeMultipart mp = new MimeMultipart();
			mp.addBodyPart(htmlPart(mailInfo));
			// A multipart with a single HTML part still lets sendEmail share the same body
			// structure.
			msg.setContent(mp);
			Transport.send(msg);
			return true;
		} catch (MessagingException e) {
			Log.e(TAG, "sendHtmlMail: " + e);
			return false;
		}
	}

	/** Sends the content as an HTML mail with each file in paths attached. */
	public boolean sendEmail(MailSenderInfo mailInfo, List<String> paths) {
		try {
			MimeMessage msg = newMessage(mailInfo);
			MimeMultipart mp = new MimeMultipart();
			mp.addBodyPart(htmlPart(mailInfo));
			// An empty list sends only the HTML part. A null list throws NullPointerException,
			// which neither catch handles.
			for (String path : paths) {
				MimeBodyPart file = new MimeBodyPart();
				// attachFile reads the file. A missing file throws IOException before
				// Transport.send, so nothing is sent and the method returns false.
				file.attachFile(new File(path));
				mp.addBodyPart(file);
			}
			msg.setContent(mp);
			Transport.send(msg);
			return true;
		} catch (MessagingException e) {
			Log.e(TAG, "sendEmail: " + e);
			return false;
		} catch (IOException e) {
			Log.e(TAG, "sendEmail attachment: " + e);
			return false;
		}
	}

	private MimeMessage newMessage(MailSenderInfo info) throws MessagingException {
		Authenticator authenticator = null;
		// Without sign-in, the authenticator stays null, matching mail.smtp.auth "false" in the
		// properties.
		if (info.isValidate()) {
			final String user = info.getUserName();
			final String password = info.getPassword();
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			};
		}
		// getInstance, not getDefaultInstance, gives each message a session built from its own
		// settings.
		Session session = Session.getInstance(info.getProperties(), authenticator);
		MimeMessage msg = new MimeMessage(session);
		// A malformed address throws AddressException, a MessagingException, so the send methods
		// return false.
		msg.setFrom(new InternetAddress(info.getFromAddress()));
		msg.setRecipient(Message.RecipientType.TO, new InternetAddress(info.getToAddress()));
		// The subject is encoded as UTF-8 so Chinese text survives the mail headers.
		msg.setSubject(info.getSubject(), "UTF-8");
		msg.setSentDate(new Date());
		return msg;
	}

	private MimeBodyPart htmlPart(MailSenderInfo info) throws MessagingException {
		MimeBodyPart html = new MimeBodyPart();
		// The charset parameter lets mail clients decode non-ASCII HTML content.
		html.setContent(info.getContent(), "text/html; charset=utf-8");
		return html;
	}
}
