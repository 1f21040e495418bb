/*
 * Callback interface; implementers must supply both no-argument, no-result notification methods.
 */
package com.norbelio.pas.client;

public interface PASListener {	
	public void smsReceived();
	public void resendAction();
}
