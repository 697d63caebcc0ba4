/*
 * Checked exception with an optional detail message and no extra state.
 */
package com.fm.datamigration.sony.data.exception;

public class VMsgException extends Exception {

	public VMsgException() {
		super();
	}

	public VMsgException(String detailMessage) {
		super(detailMessage);
	}
}
