package com.priravel.truedroid.server;

import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;
import org.fourthline.cling.support.model.dlna.DLNAProfiles;
import org.fourthline.cling.support.model.dlna.DLNAProtocolInfo;

/**
 * The ConnectionManager of the media server, sourcing the DLNA profiles the content directory
 * serves (see DLNAResource).
 */
public class TrueDroidConnectionManagerService extends ConnectionManagerService {

    public TrueDroidConnectionManagerService() {
        super(new DLNAProtocolInfo(DLNAProfiles.MP3),
                new DLNAProtocolInfo(DLNAProfiles.AVC_MP4_BL_CIF15_AAC_520),
                new DLNAProtocolInfo(DLNAProfiles.JPEG_LRG),
                new DLNAProtocolInfo(DLNAProfiles.JPEG_SM),
                new DLNAProtocolInfo(DLNAProfiles.PNG_LRG));
    }
}
