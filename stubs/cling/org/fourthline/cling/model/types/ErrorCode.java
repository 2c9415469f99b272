// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.types;

public enum ErrorCode {
    INVALID_ACTION(401, "No action by that name at this service"),
    INVALID_ARGS(402, "Not enough IN arguments, too many, or wrong names"),
    ACTION_FAILED(501, "The action failed"),
    ARGUMENT_VALUE_INVALID(600, "The argument value is invalid"),
    /**
     * Cling's own ErrorCode gives NO_SUCH_SESSION the code 612; this stub gives it 801.
     */
    NO_SUCH_SESSION(801, "The caller holds no open session");

    private final int mCode;
    private final String mDescription;

    ErrorCode(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    public int getCode() {
        return mCode;
    }

    public String getDescription() {
        return mDescription;
    }
}
