/*
 * Plain holder for a channel shown in lists, plus a selected flag for picking in the UI.
 * CreateChannel rebuilds it from Gson JSON, so the field names are the JSON keys. getChannelID is
 * a field, not a method; its accessors are getGetChannelID and setGetChannelID.
 */
package com.app.fallguard.model;

/**
 * A channel as the lists and the picker show it; getChannelID holds the row's objectId.
 */
public class ModelChannel {
    private String channelName;
    private String getChannelID;
    private String description;
    private String image;
    /**
     * Defaults to false. CreateChannel never sends it to Backendless.
     */
    private boolean selected;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getGetChannelID() {
        return getChannelID;
    }

    public void setGetChannelID(String getChannelID) {
        this.getChannelID = getChannelID;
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

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
