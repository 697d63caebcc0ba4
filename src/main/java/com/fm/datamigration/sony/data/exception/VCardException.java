/*
 * Checked exception holding an optional detail message, with nothing added beyond Exception.
 */
package com.fm.datamigration.sony.data.exception;

public class VCardException extends Exception {

	public VCardException() {
		super();
	}

	public VCardException(String detailMessage) {
		super(detailMessage);
	}
}
