package com.pelvora.wnam.documents;

/**
 * Phone screens offered by the page constructor preview, with the screen size in CSS pixels.
 */
public enum PhoneType {
    IPHONE_SE(320, 568), IPHONE_8(375, 667), IPHONE_X(375, 812), IPHONE_8_PLUS(414, 736),
    GALAXY_S9(360, 740), PIXEL_2(411, 731), IPAD(768, 1024);

    private final int width;
    private final int height;

    PhoneType(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
