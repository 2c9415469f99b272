// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.meta;

public class ManufacturerDetails {

    private final String mManufacturer;
    private final String mManufacturerURL;

    public ManufacturerDetails(String manufacturer, String manufacturerURL) {
        mManufacturer = manufacturer;
        mManufacturerURL = manufacturerURL;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getManufacturerURL() {
        return mManufacturerURL;
    }
}
