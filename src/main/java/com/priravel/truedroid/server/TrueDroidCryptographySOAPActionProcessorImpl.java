/*
 * Wraps Cling's recovering SOAP processor so that action bodies travel encrypted with
 * TrueDroidCryptography. When writing, the parent serializes the XML first and the non-empty body
 * is then replaced by its hex ciphertext. When reading, the body is decrypted first so that the
 * parent parses plain XML. Swapping either order would hand ciphertext to the XML code, and a
 * decode failure surfaces as UnsupportedDataException.
 */
package com.priravel.truedroid.server;

import org.fourthline.cling.model.UnsupportedDataException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.control.ActionRequestMessage;
import org.fourthline.cling.model.message.control.ActionResponseMessage;
import org.fourthline.cling.transport.impl.RecoveringSOAPActionProcessorImpl;

public class TrueDroidCryptographySOAPActionProcessorImpl extends RecoveringSOAPActionProcessorImpl {

    /**
     * Encryption must run after super.writeBody, because only then does the message hold the
     * serialized body.
     */
    @Override
    public void writeBody(ActionRequestMessage requestMessage, ActionInvocation actionInvocation) throws UnsupportedDataException {
        super.writeBody(requestMessage, actionInvocation);
        if (requestMessage.isBodyNonEmptyString()) {
        	String body = TrueDroidCryptography.encode(requestMessage.getBodyString());
            requestMessage.setBody(body);
        }
    }

    @Override
    public void writeBody(ActionResponseMessage responseMessage, ActionInvocation actionInvocation) throws UnsupportedDataException {
        super.writeBody(responseMessage, actionInvocation);
        if (responseMessage.isBodyNonEmptyString()) {
        	String body = TrueDroidCryptography.encode(responseMessage.getBodyString());
            responseMessage.setBody(body);
        }
    }

    /**
     * Decryption must come before super.readBody, which parses the body as XML.
     */
    @Override
    public void readBody(ActionRequestMessage requestMessage, ActionInvocation actionInvocation) throws UnsupportedDataException {
        if (requestMessage.isBodyNonEmptyString()) {
        	String body = TrueDroidCryptography.decode(requestMessage.getBodyString());
            requestMessage.setBody(body);
        }
        super.readBody(requestMessage, actionInvocation);
    }

    @Override
    public void readBody(ActionResponseMessage responseMsg, ActionInvocation actionInvocation) throws UnsupportedDataException {
        if (responseMsg.isBodyNonEmptyString()) {
            String body = TrueDroidCryptography.decode(responseMsg.getBodyString());
            responseMsg.setBody(body);
        }
        super.readBody(responseMsg, actionInvocation);
     }

}
