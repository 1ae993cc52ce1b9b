/*
 * A checked exception that carries only a detail message string.
 */
package com.prinono.callfree.dao;

public class MsgException extends Exception {
	
	private static final long serialVersionUID = -7323249827281485390L;

	public MsgException(String detailMessage) {
		super(detailMessage);
	}
}
