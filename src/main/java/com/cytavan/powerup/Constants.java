package com.cytavan.powerup;

public final class Constants {

    private Constants() {
    }

    // Video thumbnails are laid out 16:9 against this width: 1920/4 wide for 1080/4 high.
    public static final int VIDEO_MAX_DIMEN_PX = 1920 / 4;
}
