/*
 * Data holder filled either by Gson from Backendless rows or by
 * PushettaDatabaseHelper.getChannelByname from the local channel table.
 */
package com.app.fallguard.model;

/**
 * A Channel or FallChannel row. Gson binds the rows by field name, so the fields carry the
 * Backendless column names.
 */
public class ModelChannelData {
    private String channelName;
    private String objectId;
    private String description;
    private String image;
    /**
     * Holds "1" or "0" as text, as CreateChannel and the tests write it. It has only a getter, so
     * it is filled only through deserialization.
     */
    private String is_subscribe;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getIs_subscribe() {
        return is_subscribe;
    }
}
