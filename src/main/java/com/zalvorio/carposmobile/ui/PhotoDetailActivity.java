/*
 * Shows a single PhotoInfoData passed in the "photo_data" extra. It displays the full image
 * decoded from Base64 (or a placeholder icon) and one text line made of the mileage label and the
 * memo. The cancel button closes the screen.
 */
package com.zalvorio.carposmobile.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvorio.carposmobile.R;
import com.zalvorio.carposmobile.models.PhotoInfoData;

public class PhotoDetailActivity extends AppCompatActivity {

    private PhotoInfoData mPhotoData;
    private ImageView mIvPhoto;
    private TextView mTvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_detail);

        Intent intent = getIntent();
        // A missing extra ends the activity before any view is looked up; an intent with no extras
        // at all makes getExtras return null and this line throw.
        mPhotoData = intent.getExtras().getParcelable("photo_data");
        if (mPhotoData == null) {
            finish();
            return;
        }

        mIvPhoto = findViewById(R.id.iv_photo);
        mTvContent = findViewById(R.id.tv_content);

        if(!TextUtils.isEmpty(mPhotoData.getImgData())){
            byte[] data = Base64.decode(mPhotoData.getImgData(), Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            mIvPhoto.setImageBitmap(bmp);
        }else{
            mIvPhoto.setImageResource(R.drawable.icon_picture_add);
        }

        String content = "";
        // Example: mileage "500" and memo "ok" produce the mileage label followed by "500km ok";
        // with neither, the text is empty.
        if(!TextUtils.isEmpty(mPhotoData.getMileg())){
            content += "주행거리 : " + mPhotoData.getMileg() + "km ";
        }

        if(!TextUtils.isEmpty(mPhotoData.getMemo())){
            content += mPhotoData.getMemo();
        }

        mTvContent.setText(content);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }
}
