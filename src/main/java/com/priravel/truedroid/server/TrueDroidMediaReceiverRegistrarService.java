/*
 * Media receiver registrar whose registration action answers each request by returning the
 * received message bytes unchanged.
 */
package com.priravel.truedroid.server;

import org.fourthline.cling.support.xmicrosoft.AbstractMediaReceiverRegistrarService;

public class TrueDroidMediaReceiverRegistrarService extends AbstractMediaReceiverRegistrarService {

    @Override
    public byte[] registerDevice(byte[] registrationReqMsg) {
        return registrationReqMsg;
    }
}
