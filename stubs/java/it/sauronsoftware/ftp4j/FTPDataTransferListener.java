// Stand-in for ftp4j's FTPDataTransferListener (it.sauronsoftware.ftp4j, not served): the
// callbacks UpdateApk's download listener implements.
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

	/** The data transfer has begun. */
	void started();

	/** length more bytes have been transferred since the last call. */
	void transferred(int length);

	/** The transfer ended and the server confirmed it. */
	void completed();

	/** The transfer was stopped on request (the downloading thread was interrupted). */
	void aborted();

	/** The transfer ended with an error. */
	void failed();
}
