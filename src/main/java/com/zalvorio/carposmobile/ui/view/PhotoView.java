/*
 * Shows one photo URI and a memo as a LinearLayout built from the same fragment_photo layout. The
 * constructor only stores the activity and URI; init must run before getMemo or the image getters,
 * because the child views are looked up there. The image getters turn the bitmap currently in the
 * photo view into JPEG bytes, at full size or as a 160x160 thumbnail.
 */
package com.zalvorio.carposmobile.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.zalvorio.carposmobile.R;
import com.zalvorio.carposmobile.ui.PhotoActivity;

import java.io.ByteArrayOutputStream;

public class PhotoView extends LinearLayout {

    Button btn_delete;

    EditText et_memo;

    ImageView iv_photo;
    ImageView iv_add_photo;

    Uri imageUri;
    /**
     * Edge length in pixels of the square thumbnail.
     */
    static final int THUMBSIZE = 160;
    Uri mImageCaptureUri;
    PhotoActivity activity;

    public String getMemo(){

        return et_memo.getText().toString();
    }

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(PhotoActivity activity, Uri imageUri) {
        super(activity);

        this.activity = activity;
        this.imageUri = imageUri;
    }

    void init(){
        // Inflating with this as root attaches the layout's children directly to this view.
        View view = View.inflate(getContext(), R.layout.fragment_photo, this);

        et_memo = view.findViewById(R.id.et_memo);

        iv_photo = view.findViewById(R.id.iv_photo);

        btn_delete = view.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        if(imageUri != null) {
            // Glide loads asynchronously, so the photo view may not hold the image yet right after
            // init returns.
            Glide.with(PhotoView.this.getContext()).load(imageUri).into(iv_photo);
        }
    }

    public byte[] getImageData(){
        return getImageData(iv_photo);
    }

    public byte[] getThumbnailData(){
        return getThumbnailData(iv_photo);
    }

    public byte[] getImageData(ImageView iv){
        // The drawable must be a BitmapDrawable; any other drawable type makes the cast throw, and
        // a view with no drawable throws a NullPointerException.
        Bitmap bitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG quality, so the bytes can be much larger than the source
        // file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    public byte[] getThumbnailData(ImageView iv){
        Bitmap bitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        int width = THUMBSIZE;
        int height = THUMBSIZE;
        // extractThumbnail scales the bitmap and crops around its centre to exactly 160x160; for
        // example, a 640x480 bitmap gives a thumbnail cut from its central 480x480 area.
        Bitmap t_bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        t_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }
}
