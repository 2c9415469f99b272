/*
 * Action failure a UPnP service can throw to report Cling's NO_SUCH_SESSION error code to the
 * client.
 */
package com.priravel.truedroid.server;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.types.ErrorCode;

public class NoSuchSessionException extends ActionException {

	private static final long serialVersionUID = 6994981715404699958L;

	public NoSuchSessionException() {
		super(ErrorCode.NO_SUCH_SESSION);
	}
	
}
