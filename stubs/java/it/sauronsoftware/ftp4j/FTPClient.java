// Stand-in for ftp4j's FTPClient (it.sauronsoftware.ftp4j, not served): a small working
// replacement that hands the work on to commons-net's org.apache.commons.net.ftp.FTPClient.
// Only the calls UpdateApk makes: connect, login, changeDirectory, fileSize, download, isConnected,
// disconnect.
// Passive mode and binary transfers, as ftp4j uses for an .apk. A refused command throws
// IOException.
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.time.Duration;

public class FTPClient {

	private static final int TIMEOUT = 20000;

	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

	public void connect(String host, int port) throws IOException {
		ftp.setConnectTimeout(TIMEOUT);
		ftp.setDataTimeout(Duration.ofMillis(TIMEOUT));
		ftp.connect(host, port);
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			String reply = ftp.getReplyString();
			ftp.disconnect();
			throw new IOException("FTP server refused connection: " + reply);
		}
		ftp.setSoTimeout(TIMEOUT);
	}

	public void login(String username, String password) throws IOException {
		if (!ftp.login(username, password)) {
			throw new IOException("FTP login failed: " + ftp.getReplyString());
		}
		ftp.enterLocalPassiveMode();
		if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
			throw new IOException("FTP binary mode refused: " + ftp.getReplyString());
		}
	}

	public void changeDirectory(String path) throws IOException {
		if (!ftp.changeWorkingDirectory(path)) {
			throw new IOException("FTP cannot change directory to " + path + ": " + ftp.getReplyString());
		}
	}

	/** Size in bytes of the remote file (SIZE command). */
	public long fileSize(String path) throws IOException {
		String size = ftp.getSize(path);
		if (size == null) {
			throw new IOException("FTP SIZE failed for " + path + ": " + ftp.getReplyString());
		}
		try {
			return Long.parseLong(size.trim());
		} catch (NumberFormatException e) {
			throw new IOException("FTP SIZE gave no number: " + size);
		}
	}

	/**
	 * Downloads remoteFileName into localFile, reporting progress to listener (may be null).
	 * Interrupting the calling thread aborts the transfer.
	 */
	public void download(String remoteFileName, File localFile, FTPDataTransferListener listener) throws IOException {
		OutputStream out = new FileOutputStream(localFile);
		InputStream in = null;
		boolean aborted = false;
		try {
			in = ftp.retrieveFileStream(remoteFileName);
			if (in == null) {
				throw new IOException("FTP cannot retrieve " + remoteFileName + ": " + ftp.getReplyString());
			}
			if (listener != null) {
				listener.started();
			}
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				if (Thread.currentThread().isInterrupted()) {
					aborted = true;
					ftp.abort();
					throw new InterruptedIOException("FTP transfer aborted");
				}
				out.write(buf, 0, n);
				if (listener != null) {
					listener.transferred(n);
				}
			}
			in.close();
			in = null;
			out.close();
			if (!ftp.completePendingCommand()) {
				throw new IOException("FTP transfer failed: " + ftp.getReplyString());
			}
			if (listener != null) {
				listener.completed();
			}
		} catch (IOException e) {
			if (listener != null) {
				if (aborted) {
					listener.aborted();
				} else {
					listener.failed();
				}
			}
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			out.close();
		}
	}

	public boolean isConnected() {
		return ftp.isConnected();
	}

	/** Closes the connection, saying QUIT first when sendQuitCommand is true. */
	public void disconnect(boolean sendQuitCommand) throws IOException {
		try {
			if (sendQuitCommand && ftp.isConnected()) {
				ftp.logout();
			}
		} finally {
			ftp.disconnect();
		}
	}
}
