// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.types;

/** The UPnP ui4 type: 0 to 4294967295. */
public class UnsignedIntegerFourBytes {

    private final long mValue;

    public UnsignedIntegerFourBytes(long value) {
        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new NumberFormatException("Not a ui4 value: " + value);
        }
        mValue = value;
    }

    public UnsignedIntegerFourBytes(String value) {
        this(Long.parseLong(value.trim()));
    }

    public Long getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return Long.toString(mValue);
    }
}
