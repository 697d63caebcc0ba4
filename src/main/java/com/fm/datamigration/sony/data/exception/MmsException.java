/*
 * Checked exception that carries an optional detail message and adds no fields.
 */
package com.fm.datamigration.sony.data.exception;

public class MmsException extends Exception {

	public MmsException() {
		super();
	}

	public MmsException(String detailMessage) {
		super(detailMessage);
	}
}
