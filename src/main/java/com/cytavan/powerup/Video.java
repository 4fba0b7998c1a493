/*
 * Wraps one video JSON object, exposing its stream URL, a preview image URL built through
 * App.makeImageURL and an age-restriction flag, each read once and cached. Equality and hashing
 * both use those three values.
 */
package com.cytavan.powerup;

import org.json.JSONObject;

public class Video extends JsonWrapperModel {
    public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.Video.ser";
    private static final String TAG = "Video";

    /**
     * Shared placeholder built from null JSON, for use when no video is available.
     */
    public static final Video VIDEO_UNKNOWN = new Video((JSONObject) null);

    private static final String[] URL_KEY = { "Url" };
    private static final String[] IMAGEURL_KEY = { "LargeUrl" };
    private static final String[] ISAGERESTRICTED_KEY = { "IsAgeRestricted" };

    private static final long serialVersionUID = 3L;

    private String _url = null;
    private String _imageURL = null;
    private Boolean _isAgeRestricted = null;

    public Video(final JSONObject jsonObj) {
        super(jsonObj);
        precacheGetters();
    }

    @Getter
    public String getURL() {
        return (_url != null ? _url : (_url = getString(URL_KEY)));
    }

    @Getter
    public String getImageURL() {
        // The raw "LargeUrl" value is passed through App.makeImageURL before caching, so equals
        // compares the built URL.
        return (_imageURL != null ? _imageURL : (_imageURL = App.makeImageURL(getString(IMAGEURL_KEY))));
    }

    @Getter
    public boolean isAgeRestricted() {
        // The cached Boolean is unboxed on return; a cached false is kept, since only null
        // triggers a re-read.
        return (_isAgeRestricted != null ? _isAgeRestricted : (_isAgeRestricted = getBoolean(ISAGERESTRICTED_KEY)));
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof Video) {
            Video lhs = (Video) o;
            equal = (
                getURL().equals(lhs.getURL()) &&
                getImageURL().equals(lhs.getImageURL()) &&
                isAgeRestricted() == lhs.isAgeRestricted()
            );
        }
        return equal;
    }

    @Override
    public int hashCode() {
        String url = getURL();
        String imageUrl = getImageURL();
        boolean isAgeRestricted = isAgeRestricted();

        int hash = 17;
        // Same 17/31 mix over the fields equals compares, with true adding 1 and false 0.
        hash = 31 * hash + (url == null ? 0 : url.hashCode());
        hash = 31 * hash + (imageUrl == null ? 0 : imageUrl.hashCode());
        hash = 31 * hash + (isAgeRestricted ? 1 : 0);
        return hash;
    }

}
