// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DLNACaps;
import org.fourthline.cling.model.types.DLNADoc;

/**
 * What the device description tells about the device. Each caps list may be null; the description
 * writes dlnaCaps as dlna:X_DLNACAP, productCaps as sec:ProductCap and xProductCaps as sec:X_ProductCap.
 */
public class DeviceDetails {

    private final String mFriendlyName;
    private final ManufacturerDetails mManufacturerDetails;
    private final ModelDetails mModelDetails;
    private final DLNADoc[] mDlnaDocs;
    private final DLNACaps mDlnaCaps;
    private final DLNACaps mProductCaps;
    private final DLNACaps mXProductCaps;

    public DeviceDetails(String friendlyName, ManufacturerDetails manufacturerDetails, ModelDetails modelDetails,
                         DLNADoc[] dlnaDocs, DLNACaps dlnaCaps, DLNACaps productCaps, DLNACaps xProductCaps) {
        mFriendlyName = friendlyName;
        mManufacturerDetails = manufacturerDetails;
        mModelDetails = modelDetails;
        mDlnaDocs = dlnaDocs;
        mDlnaCaps = dlnaCaps;
        mProductCaps = productCaps;
        mXProductCaps = xProductCaps;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public ManufacturerDetails getManufacturerDetails() {
        return mManufacturerDetails;
    }

    public ModelDetails getModelDetails() {
        return mModelDetails;
    }

    public DLNADoc[] getDlnaDocs() {
        return mDlnaDocs;
    }

    public DLNACaps getDlnaCaps() {
        return mDlnaCaps;
    }

    public DLNACaps getProductCaps() {
        return mProductCaps;
    }

    public DLNACaps getXProductCaps() {
        return mXProductCaps;
    }
}
