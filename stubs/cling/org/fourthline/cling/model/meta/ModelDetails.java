// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.meta;

public class ModelDetails {

    private final String mModelName;
    private final String mModelDescription;
    private final String mModelNumber;
    private final String mModelURL;

    public ModelDetails(String modelName, String modelDescription, String modelNumber, String modelURL) {
        mModelName = modelName;
        mModelDescription = modelDescription;
        mModelNumber = modelNumber;
        mModelURL = modelURL;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getModelDescription() {
        return mModelDescription;
    }

    public String getModelNumber() {
        return mModelNumber;
    }

    public String getModelURL() {
        return mModelURL;
    }
}
