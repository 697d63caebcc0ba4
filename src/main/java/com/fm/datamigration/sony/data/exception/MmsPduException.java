/*
 * Checked exception with optional detail message; both constructors simply delegate to Exception.
 */
package com.fm.datamigration.sony.data.exception;

public class MmsPduException extends Exception {

	public MmsPduException() {
		super();
	}

	public MmsPduException(String detailMessage) {
		super(detailMessage);
	}
}
