/*
 * Checked exception with an optional detail message and no behavior of its own.
 */
package com.fm.datamigration.sony.data.exception;

public class CallLogException extends Exception {

	public CallLogException() {
		super();
	}

	public CallLogException(String detailMessage) {
		super(detailMessage);
	}
}
