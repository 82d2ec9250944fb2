// Stand-in for the CropImage library's CropImageIntentBuilder: the library is not served, so this
// small replacement builds the Intent for the CropImageActivity beside it.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {

    static final String EXTRA_OUTPUT_X = "outputX";
    static final String EXTRA_OUTPUT_Y = "outputY";

    private final int outputX;
    private final int outputY;
    private final Uri saveUri;
    private Uri sourceImage;
    private int outlineCircleColor;
    private boolean circleCrop;

    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    public CropImageIntentBuilder setOutlineCircleColor(int color) {
        outlineCircleColor = color;
        return this;
    }

    public CropImageIntentBuilder setCircleCropVisual(boolean circleCrop) {
        this.circleCrop = circleCrop;
        return this;
    }

    /**
     * The outline and circle extras are sent, but the CropImageActivity beside this ignores them
     * and crops a centred square without showing a screen, unlike the library, which lets the user
     * choose the area.
     */
    public Intent getIntent(Context context) {
        return new Intent(context, CropImageActivity.class)
                .setData(sourceImage)
                .putExtra(MediaStore.EXTRA_OUTPUT, saveUri)
                .putExtra(EXTRA_OUTPUT_X, outputX)
                .putExtra(EXTRA_OUTPUT_Y, outputY)
                .putExtra("outlineCircleColor", outlineCircleColor)
                .putExtra("circleCrop", circleCrop);
    }
}
