/*
 * Lets a user collect up to ten photos for a vehicle from the camera or a content picker, attach a
 * memo to each, and upload them, and also lists photos the server already holds. Picked images
 * become PhotoData entries in the shared items list, which the ViewPager adapter both displays and
 * edits in place. An upload copies items into uploadDataQueue and hands one photo at a time to a
 * worker thread through uploadThreadQueue; each OK reply releases the next photo, so a batch never
 * has two requests in flight. A failed request or an unreadable reply clears the queue and stops
 * the worker, while an OK for the last photo empties the pager. Switching the segment to the
 * show-photo tab sends an inquiry and fills the RecyclerView with the server's list.
 */
package com.zalvorio.carposmobile.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalvorio.carposmobile.CarposApplcation;
import com.zalvorio.carposmobile.R;
import com.zalvorio.carposmobile.models.PhotoData;
import com.zalvorio.carposmobile.models.PhotoInfoData;
import com.zalvorio.carposmobile.models.ResultHeader;
import com.zalvorio.carposmobile.net.RestfulAdapter;
import com.zalvorio.carposmobile.service.PacketDto;
import com.zalvorio.carposmobile.ui.view.ViewPagerIndicator;
import com.zalvorio.carposmobile.ui.widget.RecyclerViewOnItemClickListener;
import com.zalvorio.carposmobile.utils.BitmapUtil;
import com.zalvorio.carposmobile.utils.DataTypeUtil;
import com.zalvorio.carposmobile.utils.Logger;
import com.zalvorio.carposmobile.utils.PreferenceUtil;
import com.zalvorio.carposmobile.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhotoActivity extends AppCompatActivity {

    ViewPager viewPager;
    ViewPagerIndicator indicator;
    /**
     * Recreated by initViewPager and removeItems, so code must read this field at the moment it
     * needs it rather than keep its own reference.
     */
    PhotoPagerAdapter adapter;
    RadioGroup rg_photos,rg_segment;
    View dummyLayout;
    View layoutTakePhoto;
    ProgressDialog progressDialog;
    Button btnUpload;

    /**
     * Enforced in three places: both add buttons check it before launching an intent, and addItem
     * checks it again for each returned Uri.
     */
    static final int LIMIT_PHOTO_COUNT = 10;
    static final int PICK_IMAGE_MULTIPLE = 200;
    static final int REQUEST_TAKE_PHOTO = 201;

    /**
     * Set by createImageFile and read by galleryAddPic, so it names the most recently created
     * capture file.
     */
    String currentPhotoPath;
    /**
     * Content Uri the camera writes into; onActivityResult adds this Uri rather than anything in
     * the result Intent, because with EXTRA_OUTPUT the camera stores the image at this location.
     */
    Uri mImageCaptureUri;

    RecyclerView mRecyclerView;
    private PhotoAdapter mAdapter;

    static final int THUMBSIZE = 160;

    EditText et_vehicle_number;
    EditText et_mileg;

    /**
     * These stay empty until onCreate reads the preferences; onStart treats an empty value in
     * either field as a reason to close the screen.
     */
    String center_seq = "";
    String mber_seq = "";
    String car_number = "";


    public List<HashMap> getSended_list() {
        return sended_list;
    }

    /**
     * Entries are maps carrying at least INDEX and CAR_NUM keys, as read by getExtra.
     */
    List<HashMap> sended_list = new ArrayList<>();

    public String getCenter_seq(){
        return center_seq;
    }

    public String getMber_seq(){
        return mber_seq;
    }


    public String getVehicle_number(){
        return et_vehicle_number.getText().toString();
    }

    /**
     * Index of the page the ViewPager currently shows; it is 0 when the pager has no pages.
     */
    public int getCurrentIndex(){
        Logger.debug("currentIndex:" + viewPager.getCurrentItem());
        return viewPager.getCurrentItem();
    }

    /**
     * Returns the first sent entry whose INDEX equals the visible pager page and whose CAR_NUM
     * equals the vehicle number text, or null when nothing matches or the list is empty.
     */
    HashMap getExtra(){
        if(getSended_list().size() > 0){
            for(HashMap body : getSended_list()){
                int currentIndex = getCurrentIndex();
                Logger.debug("currentIndex:" + currentIndex);
                Logger.debug("body:" + body.toString());
                int index = DataTypeUtil.parseInteger(body.get("INDEX").toString());
                if(index == currentIndex){
                        if(body.get("CAR_NUM").toString().equals(getVehicle_number())){
                            return body;
                        }
                }
            }
        }
        return null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        // The caller may pass a preset car number, which only seeds the editable vehicle field;
        // later reads always use the field's current text.
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("CAR_NUMBER")){
            car_number = extras.getString("CAR_NUMBER");
        }

        // Both ids are sent in the header of every request, so they are loaded before any listener
        // can fire.
        center_seq = PreferenceUtil.getInstance(getApplicationContext()).getString("CENTER_SEQ", "");
        mber_seq = PreferenceUtil.getInstance(getApplicationContext()).getString("MBER_SEQ", "");
        
        et_vehicle_number = findViewById(R.id.et_vehicle_number);
        et_vehicle_number.setText(car_number);
        et_mileg = findViewById(R.id.et_mileg);

        dummyLayout = findViewById(R.id.dummyLayout);

        indicator = findViewById(R.id.circle_indicator);

        findViewById(R.id.btn_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit is checked before opening the camera so the user is not sent off to
                // take a photo that addItem would then refuse.
                if(adapter.getCount()>=LIMIT_PHOTO_COUNT){
                    showAlertDialog(String.format("사진은 %d장까지 업로드 가능합니다.",LIMIT_PHOTO_COUNT));
                }else {
                    dispatchTakePictureIntent();
                }
            }
        });


        findViewById(R.id.btn_add_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(adapter.getCount()>=LIMIT_PHOTO_COUNT){
                    showAlertDialog(String.format("사진은 %d장까지 업로드 가능합니다.",LIMIT_PHOTO_COUNT));
                }else {
                    dispatchGetPhotosIntent();
                }
            }
        });

        btnUpload = findViewById(R.id.btn_upload);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation shows the selected lift number and photo count; uploadPhotos
                // runs only if the user presses OK.
                AlertDialog.Builder alert = new AlertDialog.Builder(PhotoActivity.this);
                alert.setTitle(getString(R.string.app_name));
                alert.setMessage(String.format("%d번 리프트에 %d장의 사진을 업로드 하시겠습니까?",
                        getLiftNumber(),adapter.getCount()));
                alert.setPositiveButton(getString(R.string.popup_ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        uploadPhotos();
                    }
                });
                alert.setNegativeButton(getString(R.string.popup_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        return;
                    }
                });
                alert.show();
            }
        });


        // The ViewPager and indicator must both be found before initViewPager, which attaches the
        // adapter and binds the indicator to the pager.
        viewPager = findViewById(R.id.viewpager);
        initViewPager(null);

        rg_photos = findViewById(R.id.rg_photos);
        rg_segment = findViewById(R.id.rg_segment);
        rg_segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch(group.getId()){
                    case R.id.rg_segment:
                        // Only a change in the segment group lands here; the show-photo tab also
                        // fetches the server list each time it is selected.
                        reloadLayout(checkedId);

                        if(checkedId == R.id.rb_show_photo){
                            requestPhoto();
                        }
                        break;
                }
            }
        });

        layoutTakePhoto = findViewById(R.id.layout_take_photo);
        mRecyclerView = findViewById(R.id.recycler_view);

        // Runs after layoutTakePhoto and mRecyclerView are assigned, because reloadLayout changes
        // their visibility; this sets the layout for whichever tab starts checked.
        reloadLayout(rg_segment.getCheckedRadioButtonId());

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAdapter = new PhotoAdapter();

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        mRecyclerView.addOnItemTouchListener(new RecyclerViewOnItemClickListener(this,
            mRecyclerView, new RecyclerViewOnItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping a row opens the detail screen with the PhotoInfoData taken from the
                // recycler adapter at that position.
                PhotoInfoData item = mAdapter.getItem(position);
                Logger.debug(position + "번째 " + item.toString());

                Intent intent = new Intent(PhotoActivity.this,PhotoDetailActivity.class);
                intent.putExtra("photo_data", item);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this activity; its photo is read from this Uri.
        if (mImageCaptureUri != null) {
            outState.putString("outputFileUri", mImageCaptureUri.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the capture Uri so that a camera result delivered to a recreated activity can
        // still be added.
        String uri = savedInstanceState.getString("outputFileUri");
        if (!TextUtils.isEmpty(uri)) {
            mImageCaptureUri = Uri.parse(uri);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the alert reappears after returning to the screen while either
        // id is missing; its OK button closes the activity.
        if(center_seq.isEmpty() || mber_seq.isEmpty() ){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.app_name));
            alert.setMessage(String.format("사진 업로드에 필요한 정보가 부족합니다."));
            alert.setPositiveButton(getString(R.string.popup_ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    finish();
                }
            });
            alert.show();
        }
    }

    /**
     * Any checked id other than the two known buttons, including -1 for none, leaves both views as
     * they are.
     */
    private void reloadLayout(int checkedId){

        if (checkedId == R.id.rb_take_photo) {
            layoutTakePhoto.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else if (checkedId == R.id.rb_show_photo) {
            layoutTakePhoto.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The app-specific pictures directory, which FileProvider must be set up to share for the
        // camera to write into it.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void galleryAddPic() {
        // Asks the media scanner to index the file at currentPhotoPath, so it requires
        // createImageFile to have run first.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(currentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }


    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Logger.error(ex.toString());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // getUriForFile needs this authority to match a FileProvider declared for the app,
                // and the resulting Uri grants the camera write access to the file.
                mImageCaptureUri = FileProvider.getUriForFile(this,
                        "com.zalvorio.carposmobile.FileProvider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private void dispatchGetPhotosIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        // With multiple selection allowed, the picker may answer with ClipData for several items
        // or with a single data Uri, and onActivityResult handles both.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_MULTIPLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Cancelled or failed results are ignored, so a cancelled capture adds nothing even though
        // createImageFile already made a file.
        if (resultCode == RESULT_OK) {
            if(requestCode == REQUEST_TAKE_PHOTO){
                Logger.debug("REQUEST_TAKE_PHOTO ");

                addItem(mImageCaptureUri);
            }else if(requestCode == PICK_IMAGE_MULTIPLE){
                // Each picked Uri goes through addItem separately, so overflow is checked per
                // item; for example, with 8 photos and 5 picked, two are added and the other three
                // each raise the limit alert.
                if(imageReturnedIntent.getClipData() != null) {
                    int count = imageReturnedIntent.getClipData().getItemCount();

                    for(int i=0;i<count;i++){
                        Uri uri = imageReturnedIntent.getClipData().getItemAt(i).getUri();
                        addItem(uri);
                    }
                }else if(imageReturnedIntent.getData()!=null) {
                    addItem(imageReturnedIntent.getData());
                }
            }else{
                if(imageReturnedIntent.getData()!=null){
                    Logger.debug("PICK_IMAGE_MULTIPLE imagePath => " + imageReturnedIntent.getData().getPath());
                }
            }
        }
    }

    /**
     * Reads and writes the activity's items list directly rather than keeping a copy, so add and
     * remove change the same list the upload reads.
     */
    public class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {

            ViewGroup layout = (ViewGroup) LayoutInflater.from(PhotoActivity.this).inflate(R.layout.layout_photo, collection, false);

            TextView tv_title = layout.findViewById(R.id.tv_title);
            // Page titles are numbered from 1, so position 0 shows as #1.
            tv_title.setText(String.format("사진 업로드 #%d",position+1));

            ImageView iv_photo = layout.findViewById(R.id.iv_photo);
            EditText et_memo = layout.findViewById(R.id.et_memo);
            // The watcher is attached before setText, so the initial setText fires it once and
            // writes the same memo back; after that every keystroke updates the PhotoData at this
            // page's position.
            et_memo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    items.get(position).setMemo(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            et_memo.setText(items.get(position).getMemo());
            Glide.with(PhotoActivity.this).load(items.get(position).getImageUri()).into(iv_photo);

            Button btn_delete = layout.findViewById(R.id.btn_delete);
            btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(PhotoActivity.this);
                    alert.setTitle(getString(R.string.app_name));
                    alert.setMessage("삭제하시겠습니까?");
                    alert.setPositiveButton(getString(R.string.popup_ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // The position captured at inflate time stays correct only because
                            // getItemPosition returns POSITION_NONE, which makes every
                            // notifyDataSetChanged rebuild all pages with fresh positions.
                            removeItem(position);

                        }
                    });
                    alert.setNegativeButton(getString(R.string.popup_cancel), null);
                    alert.show();
                }
            });

            collection.addView(layout);
            return layout;
        }

        public void add(PhotoData data){
            items.add(data);
            notifyDataSetChanged();
        }

        void remove(int index){
            items.remove(index);
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces the pager to destroy and re-instantiate every page on each data change, at
            // the cost of reinflating pages, so memo watchers and delete buttons always hold
            // current indices.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are identified by the inflated layout itself, since instantiateItem returns
            // the same view it adds.
            return view == object;
        }
    }

    /**
     * The OK button only closes the dialog.
     */
    void showAlertDialog(String msg){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.app_name));
        alert.setMessage(msg);
        alert.setPositiveButton(getString(R.string.popup_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.show();
    }

    void showProgress(final String msg){
        Logger.debug("showProgress : "+msg);
        // A shown dialog is reused and just gets its new message, so repeated progress updates
        // from upload change the text instead of stacking dialogs.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setCancelable(false);
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    void dismissProgress(){
        Logger.debug("dismissProgress : ");
        try {

            // Dismissing can throw if the window is already gone, so errors are logged and the
            // field is cleared either way, making the next showProgress build a new dialog.
            if(progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }catch(Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    /**
     * Polls uploadThreadQueue once a second and uploads any photo it finds; the actual sending is
     * asynchronous, so this loop only decides when the next upload starts.
     */
    public class UploadThread implements Runnable {

        boolean isRun = true;

        @Override
        public void run() {
            Logger.info("start upload thread...");
            // An interrupt that arrives while the loop is not sleeping leaves the thread's flag
            // set, so the next sleep throws at once and the loop still ends.
            while (isRun) {
                if (!uploadThreadQueue.isEmpty()) {
                    upload(uploadThreadQueue.poll());
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.info("interrupted upload thread...");
                    isRun = false;
                }
            }

            Logger.info("stop upload thread...");
        }
    }

    /**
     * Maps the checked lift radio button to 1 through 5; with no button checked, or any other id,
     * the result stays -1 and is shown and sent as is.
     */
    int getLiftNumber(){
        int viewId = rg_photos.getCheckedRadioButtonId();
        int liftNo = -1;
        switch(viewId){
            case R.id.rb_first:
                liftNo = 1;
                break;
            case R.id.rb_second:
                liftNo = 2;
                break;
            case R.id.rb_third:
                liftNo = 3;
                break;
            case R.id.rb_fourth:
                liftNo = 4;
                break;
            case R.id.rb_fifth:
                liftNo = 5;
                break;
        }

        return liftNo;
    }

    /**
     * The whole list is snapshotted into uploadDataQueue, and only the first photo is moved to the
     * worker's queue, so the remaining photos move one by one as replies arrive.
     */
    void uploadPhotos(){

        for(PhotoData photo : items) {
            uploadDataQueue.add(photo);
        }

        uploadThreadQueue.add(uploadDataQueue.poll());

        // A new worker thread is started for every batch, and a batch ends by interrupting the
        // thread stored here.
        uploadT = new Thread(new UploadThread());
        uploadT.start();
    }

    void upload(final PhotoData photo){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The counter is the list size minus what is still waiting in uploadDataQueue;
                // with three photos it reads 1/3, then 2/3, then 3/3, because each photo is polled
                // from that queue before it is uploaded.
                showProgress(String.format("%d/%d 사진을 업로드중 입니다.",
                        items.size() - uploadDataQueue.size(),items.size()));
            }
        });

        // This runs on the worker thread, so decoding and encoding stay off the UI thread. If
        // decoding fails, nothing is sent and the batch stops as a failed request does.
        Bitmap bmImg = null;
        try {
            bmImg = MediaStore.Images.Media.getBitmap(getContentResolver(), photo.getImageUri());
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

        if(bmImg == null) {
            uploadFailed();
            return;
        }

        Logger.debug("Width : " + bmImg.getWidth() +",Height : "+ bmImg.getHeight());
        // The full image and the thumbnail are both scaled from the same decoded bitmap,
        // JPEG-encoded at quality 100, then Base64-encoded into the request body.
        byte[] imgData = getImageData(bmImg);
        byte[] thumbData = getThumbnailData(bmImg);
        String orignal_Base64 = Base64.encodeToString(imgData, Base64.DEFAULT);
        String thumb_Base64 = Base64.encodeToString(thumbData, Base64.DEFAULT);
        String mileg = et_mileg.getText().toString();

        // The header carries version, command and the two ids, and the body carries both images,
        // the file extension, the car number, this photo's memo, the shared mileage text and the
        // lift number.
        PacketDto request = new PacketDto<HashMap,HashMap>();
        HashMap header = new HashMap();
        header.put("VER","1.0");
        header.put("CMD","IMG_NEW");
        header.put("CENTER_SEQ",getCenter_seq());
        header.put("MBER_SEQ",getMber_seq());

        HashMap body = new HashMap();
        body.put("SIMG_DATA",thumb_Base64);
        body.put("FIMG_DATA",orignal_Base64);
        body.put("EXT", "jpg");
        body.put("CAR_NUM", getVehicle_number());
        body.put("MEMO", photo.getMemo());
        body.put("MILEG", mileg);
        body.put("LIFT_NO", getLiftNumber());

        request.setHeader(header);
        request.setBody(body);

        // Only one request per batch is in flight: the next photo is queued for the worker only
        // inside this callback after an OK reply.
        RestfulAdapter.getInstance(this, CarposApplcation.getInstance().getHttpApiDomain()).doPost(request).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Logger.debug("response => " + response.body());
                try {
                    final PacketDto<ResultHeader,HashMap> res = new Gson().fromJson(response.body(),
                            new TypeToken<PacketDto<ResultHeader,HashMap>>(){}.getType());

                    // A reply whose ret is not OK stops the batch the same way uploadFailed does,
                    // but shows the server's decoded message instead of the generic failure text.
                    if(!res.getHeader().getRet().equalsIgnoreCase("OK")){
                        Logger.error(res.getHeader().getMessage());

                        uploadDataQueue.clear();
                        if(uploadT != null && uploadT.isAlive()) {
                            uploadT.interrupt();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                showAlertDialog(StringUtils.decode(res.getHeader().getMessage()));
                            }
                        });
                    }else {
                        if(res.getBody() != null) {
                            String imgCode = res.getBody().get("IMG_CODE").toString();
                            Logger.debug("IMG_CODE = " + imgCode);
                        }

                        // An empty queue here means this reply was for the last photo, so the
                        // worker is stopped and the pager is cleared; otherwise the next photo is
                        // released to the worker.
                        if(uploadDataQueue.isEmpty()){
                            if(uploadT != null && uploadT.isAlive()) {
                                uploadT.interrupt();
                            }

                            uploadFinished();
                        }else{
                            uploadThreadQueue.add(uploadDataQueue.poll());
                        }
                    }
                }catch (RuntimeException e){
                    Logger.error(e.getLocalizedMessage());
                    // A reply that cannot be read stops the batch like a failed request.
                    uploadFailed();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network-level failures end the whole batch; photos already sent stay sent and
                // the pager keeps all items.
                Logger.error(t.getLocalizedMessage());

                uploadFailed();
            }
        });
    }

    /**
     * Stops the batch: pending photos are dropped, the worker ends, and the user is told.
     */
    void uploadFailed(){
        uploadDataQueue.clear();
        // Interrupting ends the worker loop at its next sleep; the check avoids touching a thread
        // that has already stopped.
        if(uploadT != null && uploadT.isAlive()) {
            uploadT.interrupt();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                showAlertDialog("사진 업로드에 실패 하였습니다.");
            }
        });
    }

    /**
     * Clears every pager item after success, including photos that were added to the pager while
     * the batch was running.
     */
    void uploadFinished(){
        showAlertDialog("사진을 업로드 하였습니다.");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        });
        removeItems();
    }

    public byte[] getImageData(Bitmap bm){
        // The full-size copy is scaled by BitmapUtil with a 1024 bound before compression, which
        // keeps the Base64 payload far smaller than the camera original.
        Bitmap bmp = BitmapUtil.getScaledDownBitmap(bm,1024,true);
        Logger.debug("Width : " + bmp.getWidth() +",Height : "+ bmp.getHeight());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    public byte[] getThumbnailData(Bitmap bm){
        // Same encoding as the full image but with the THUMBSIZE bound of 160, sent as SIMG_DATA
        // next to the full image.
        Bitmap bmp = BitmapUtil.getScaledDownBitmap(bm,THUMBSIZE,true);
        Logger.debug("Width : " + bmp.getWidth() +",Height : "+ bmp.getHeight());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Both queues are read and written from the main thread and the worker thread, which is why
     * concurrent queues are used; the first holds photos not yet started, the second passes one
     * photo at a time to the worker.
     */
    ConcurrentLinkedQueue<PhotoData> uploadDataQueue = new ConcurrentLinkedQueue<>();
    ConcurrentLinkedQueue<PhotoData> uploadThreadQueue = new ConcurrentLinkedQueue<>();
    Thread uploadT = null;

    /**
     * The single source of photos for the pager, the upload loop and the progress count; index
     * positions here match pager positions.
     */
    List<PhotoData> items = new ArrayList<>();

    void initViewPager(List<Uri> uris){

        // A null or empty list just attaches an empty adapter, which is how onCreate calls it; the
        // upload button is enabled only when Uris were given.
        if(uris!=null && uris.size()>0) {

            for (Uri uri : uris) {
                items.add(new PhotoData(uri,""));
            }

            btnUpload.setEnabled(true);
        }


        adapter = new PhotoPagerAdapter();
        viewPager.setAdapter(adapter);
        // The indicator's count is set before binding it to the pager so its dots match the pages
        // from the start.
        indicator.setCount(items.size());
        indicator.setupWithViewPager(viewPager);
    }

    boolean addItem(Uri uri){

        // For example, at 9 photos a new Uri becomes the 10th; at 10 the alert is shown and false
        // is returned without adding.
        if(adapter.getCount()>=LIMIT_PHOTO_COUNT){
            showAlertDialog(String.format("사진은 %d장까지 업로드 가능합니다.",LIMIT_PHOTO_COUNT));
            return false;
        }

        adapter.add(new PhotoData(uri,""));
        indicator.setCount(adapter.getCount());
        indicator.invalidate();
        indicator.setupWithViewPager(viewPager);
        // Jumps to the new last page so the user sees the photo just added and can type its memo.
        viewPager.setCurrentItem(adapter.getCount() - 1);

        if(adapter.getCount()>0){
            btnUpload.setEnabled(true);
            dummyLayout.setVisibility(View.GONE);
        }
        return true;
    }

    void removeItem(int position){

        adapter.remove(position);
        // The indicator is rebound after each removal so its dot count shrinks with the list.
        indicator.setCount(items.size());
        indicator.invalidate();
        indicator.setupWithViewPager(viewPager);
        // With no photos left, uploading is disabled and the placeholder layout is shown again.
        if(items.size()==0) {
            btnUpload.setEnabled(false);
            dummyLayout.setVisibility(View.VISIBLE);
        }
        else {
            viewPager.invalidate();
        }
    }

    /**
     * A fresh adapter is attached instead of notifying the old one, which drops every page view at
     * once along with the cleared list.
     */
    void removeItems(){
        items.clear();
        adapter = new PhotoPagerAdapter();
        viewPager.setAdapter(adapter);
        indicator.setCount(items.size());
        indicator.invalidate();
        indicator.setupWithViewPager(viewPager);
        btnUpload.setEnabled(false);
        dummyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the server for stored photos; when the vehicle field is empty, CAR_NUM is left out of
     * the body entirely.
     */
    private void requestPhoto(){

        PacketDto request = new PacketDto<HashMap,ArrayList<PhotoInfoData>>();
        HashMap header = new HashMap();
        header.put("VER","1.0");
        header.put("CMD","IMG_INQ");
        header.put("CENTER_SEQ",getCenter_seq());
        header.put("MBER_SEQ",getMber_seq());


        HashMap body = new HashMap();
        if(!TextUtils.isEmpty(getVehicle_number()))
            body.put("CAR_NUM", getVehicle_number());


        request.setHeader(header);
        request.setBody(body);

        RestfulAdapter.getInstance(this, CarposApplcation.getInstance().getHttpApiDomain()).doPost(request).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Logger.debug("response => " + response.body());
                try {
                    final PacketDto<ResultHeader, ArrayList<PhotoInfoData>> res = new Gson().fromJson(response.body(),
                            new TypeToken<PacketDto<ResultHeader, ArrayList<PhotoInfoData>>>() {}.getType());

                    // A non-OK reply keeps the current recycler list and shows the server's
                    // decoded message.
                    if(!res.getHeader().getRet().equalsIgnoreCase("OK")){
                        Logger.error(res.getHeader().getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                showAlertDialog(StringUtils.decode(res.getHeader().getMessage()));
                            }
                        });
                    }else {
                        if(res.getBody() != null) {
                            // Only the recycler adapter is replaced; the photos waiting in the
                            // pager are untouched.
                            mAdapter.setItems(res.getBody());
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }catch (RuntimeException e){
                    // Unreadable replies are only logged here and leave the list unchanged, unlike
                    // the upload path, which stops its batch.
                    Logger.error(e.getLocalizedMessage());
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure leaves the recycler list as it was; only the log records the
                // error.
                Logger.error(t.getLocalizedMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                    }
                });

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

}
