/*
 * Binds a list of PhotoInfoData to RecyclerView rows built from recycler_photo_item. Each row
 * shows a title joined from the registration date and car number, the mileage with a km suffix,
 * the memo in an editable field, and a thumbnail decoded from Base64 or a placeholder icon.
 * setItems replaces the adapter's own list but does not notify the adapter, so the caller has to
 * trigger the redraw.
 */
package com.zalvorio.carposmobile.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvorio.carposmobile.R;
import com.zalvorio.carposmobile.models.PhotoInfoData;

import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Adapter-owned copy of the rows; setItems refills it rather than keeping the caller's list.
     */
    private ArrayList<PhotoInfoData> mItems = new ArrayList<>();

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_photo_item, parent, false);
        return new PhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PhotoInfoData model = getItem(position);
        ((PhotoHolder) holder).bind(model);
    }

    public void setItems(ArrayList<PhotoInfoData> photoList){
        // Clearing then copying means later changes to the caller's list do not reach the adapter;
        // a null list makes addAll throw.
        this.mItems.clear();
        this.mItems.addAll(photoList);
    }

    /**
     * Returns null when position is at or past the end of the list, for example position 3 with 3
     * items.
     */
    public PhotoInfoData getItem(int position){
        if(mItems.size() > position){
            return mItems.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    public class PhotoHolder extends RecyclerView.ViewHolder {

        private TextView mTvTitle, mTvMileg;
        private EditText mEtMemo;
        private ImageView mIvPhoto;

        public PhotoHolder(@NonNull View itemView) {
            super(itemView);

            mTvTitle = itemView.findViewById(R.id.tv_title);
            mTvMileg = itemView.findViewById(R.id.tv_mileg);
            mEtMemo = itemView.findViewById(R.id.et_memo);
            mIvPhoto = itemView.findViewById(R.id.iv_photo);
        }

        public void bind(PhotoInfoData model) {
            // Example: date "A" and car number "B" give "A / B"; with only the car number, the
            // title is "B" with no separator.
            String title = "";
            if(!TextUtils.isEmpty(model.getRegDate())){
                title += model.getRegDate();
            }

            if(!TextUtils.isEmpty(model.getCarNum())){
                if(title.length() > 0){
                    title += " / ";
                }
                title += model.getCarNum();
            }

            String mileg = "";
            if(!TextUtils.isEmpty(model.getMileg())){
                // A mileage of "1200" is shown as "1200km"; an empty one leaves the field blank.
                mileg = model.getMileg() + "km";
            }

            mTvTitle.setText(title);
            mTvMileg.setText(mileg);
            mEtMemo.setText(model.getMemo());
            if(!TextUtils.isEmpty(model.getThumbnailData())){
                byte[] data = Base64.decode(model.getThumbnailData(), Base64.DEFAULT);
                // decodeByteArray returns null for bytes that are not an image, which leaves the
                // ImageView without a picture.
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                mIvPhoto.setImageBitmap(bmp);
            }else{
                // The placeholder is set explicitly because recycled holders would otherwise keep
                // the previous row's photo.
                mIvPhoto.setImageResource(R.drawable.icon_picture_add);
            }


        }
    }
}
