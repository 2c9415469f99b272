// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model.dlna;

import org.fourthline.cling.support.model.ProtocolInfo;

/** A protocol info whose additional info carries DLNA.ORG_* fields separated by ';'. */
public class DLNAProtocolInfo extends ProtocolInfo {

    public DLNAProtocolInfo(ProtocolInfo info) {
        super(info.toString());
    }

    /** http-get:*:&lt;content format&gt;:DLNA.ORG_PN=&lt;code&gt; */
    public DLNAProtocolInfo(DLNAProfiles profile) {
        super("http-get", "*", profile.getContentFormat(), DLNAAttribute.Type.DLNA_ORG_PN.getAttributeName()
                + "=" + profile.getCode());
    }

    public DLNAAttribute getAttribute(DLNAAttribute.Type type) {
        for (String field : getAdditionalInfo().split(";")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2 && pair[0].equals(type.getAttributeName())) {
                return new DLNAAttribute(DLNAProfiles.valueOfCode(pair[1]));
            }
        }
        return null;
    }
}
