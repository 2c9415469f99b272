// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling;

import org.fourthline.cling.transport.impl.RecoveringSOAPActionProcessorImpl;

/** The stream server port and the SOAP processor; override createSOAPActionProcessor to plug in another. */
public class UpnpServiceConfiguration {

    private final int mStreamListenPort;
    private RecoveringSOAPActionProcessorImpl mSoapActionProcessor;

    public UpnpServiceConfiguration(int streamListenPort) {
        mStreamListenPort = streamListenPort;
    }

    public int getStreamListenPort() {
        return mStreamListenPort;
    }

    public synchronized RecoveringSOAPActionProcessorImpl getSoapActionProcessor() {
        if (mSoapActionProcessor == null) {
            mSoapActionProcessor = createSOAPActionProcessor();
        }
        return mSoapActionProcessor;
    }

    protected RecoveringSOAPActionProcessorImpl createSOAPActionProcessor() {
        return new RecoveringSOAPActionProcessorImpl();
    }
}
