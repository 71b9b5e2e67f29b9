/*
 * Holder for one push row read by FragmentPushes. message comes from body, channelname from
 * channel_name, previwimg from preview_url, and createdDate from date_created.
 */
package com.app.fallguard.model;

/**
 * A stored push: its message, channel, preview image and "yyyy-MM-dd HH:mm:ss" creation time.
 */
public class ModelMessages {
    private String message;
    private String channelname;
    private String previwimg;
    /**
     * Kept as the stored text. UIHelpers.getDateFromUIString turns it into a Date.
     */
    private String createdDate;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getChannelname() {
        return channelname;
    }

    public void setChannelname(String channelname) {
        this.channelname = channelname;
    }

    public String getPreviwimg() {
        return previwimg;
    }

    public void setPreviwimg(String previwimg) {
        this.previwimg = previwimg;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
}
