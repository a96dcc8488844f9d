/*
 * Holder pairing a photo's content Uri with its memo text; Lombok @Data adds getters, equals,
 * hashCode and toString, while the setters and both constructors are written by hand.
 */
package com.zalvorio.carposmobile.models;

import android.net.Uri;

import lombok.Data;

@Data
public class PhotoData {
    Uri imageUri;
    String memo;

    public void setImageUri(final Uri imageUri) {
        this.imageUri = imageUri;
    }

    public void setMemo(final String memo) {
        this.memo = memo;
    }

    public PhotoData(final Uri imageUri, final String memo) {
        this.imageUri = imageUri;
        this.memo = memo;
    }

    public PhotoData() {
    }
}
