/*
 * Lists the image formats a QR code may use, each holding its lowercase extension text, and maps
 * such text back to a constant, falling back to NONE.
 */
package com.jalrolix.sdk.gosignsdk.helpers;

/**
 * QRFormat enum allowed formats
 */
public enum QRFormat {
    PNG("png"), JPG("jpg"), BMP("bmp"), JPEG("jpeg"), WBMP("wbmp"), GIF("gif"), NONE("NONE");

    public final String type;
    QRFormat(final String type){
        this.type = type;
    }

    /**
     * Matching is case-sensitive, so "PNG" yields NONE.
     */
    public static QRFormat get(String type){
        switch (type){
            case "png" : return PNG;
            case "jpg" : return JPG;
            case "bmp" : return BMP;
            case "jpeg" : return JPEG;
            case "wbmp" : return WBMP;
            case "gif" : return GIF;
            default: return NONE;

        }
    }

}
