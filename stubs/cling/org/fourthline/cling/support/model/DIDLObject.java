// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** A DIDL-Lite object: id, parent, title, creator, UPnP class, resources and properties. */
public abstract class DIDLObject {

    public static class Class {

        private final String mValue;

        public Class(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /** One metadata element, written as &lt;name&gt;value&lt;/name&gt;. */
    public abstract static class Property<V> {

        private final String mName;
        private final V mValue;

        protected Property(String name, V value) {
            mName = name;
            mValue = value;
        }

        public String getName() {
            return mName;
        }

        public V getValue() {
            return mValue;
        }

        public static class UPNP {

            public static class ALBUM_ART_URI extends Property<URI> {
                public ALBUM_ART_URI(URI value) {
                    super("upnp:albumArtURI", value);
                }
            }

            public static class ARTIST extends Property<PersonWithRole> {
                public ARTIST(PersonWithRole value) {
                    super("upnp:artist", value);
                }
            }
        }
    }

    /**
     * These fields are final and have no setters, so only a constructor can set them. Cling's
     * DIDLObject has setters such as setId and setTitle.
     */
    private final String mId;
    private final String mParentID;
    private final String mTitle;
    private final String mCreator;
    private final Class mClazz;
    private final List<Res> mResources = new ArrayList<Res>();
    private final List<Property<?>> mProperties = new ArrayList<Property<?>>();

    protected DIDLObject(Class clazz) {
        this(null, null, null, null, clazz);
    }

    protected DIDLObject(DIDLObject other) {
        this(other.mId, other.mParentID, other.mTitle, other.mCreator, other.mClazz);
        mResources.addAll(other.mResources);
        mProperties.addAll(other.mProperties);
    }

    protected DIDLObject(String id, String parentID, String title, String creator, Class clazz) {
        mId = id;
        mParentID = parentID;
        mTitle = title;
        mCreator = creator;
        mClazz = clazz;
    }

    public String getId() {
        return mId;
    }

    public String getParentID() {
        return mParentID;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCreator() {
        return mCreator;
    }

    public Class getClazz() {
        return mClazz;
    }

    public List<Res> getResources() {
        return mResources;
    }

    public List<Property<?>> getProperties() {
        return mProperties;
    }

    public void addProperty(Property<?> property) {
        mProperties.add(property);
    }

    @SuppressWarnings("unchecked")
    public <V> V getFirstPropertyValue(java.lang.Class<? extends Property<V>> type) {
        for (Property<?> property : mProperties) {
            if (type.isInstance(property)) {
                return (V) property.getValue();
            }
        }
        return null;
    }

    /** Objects are the same when their ids are. */
    @Override
    public boolean equals(Object o) {
        // Here any two DIDLObjects with the same non-null id are equal, whatever their subclass;
        // Cling's equals also requires the same runtime class.
        return o instanceof DIDLObject && mId != null && mId.equals(((DIDLObject) o).mId);
    }

    @Override
    public int hashCode() {
        return mId == null ? 0 : mId.hashCode();
    }
}
