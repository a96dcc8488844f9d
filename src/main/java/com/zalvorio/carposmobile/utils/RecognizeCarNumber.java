/*
 * Takes a photo with the camera app, uploads it and hands the resulting image URLs back to the
 * caller. startCapture creates an empty file, launches the camera with request code
 * REQUEST_RECOGNIZE_PHOTO, and the host Activity must forward onActivityResult so a successful
 * capture starts a background upload thread. upload reads the photo, builds a full-size and a
 * thumbnail JPEG rotated per the photo's EXIF orientation, Base64-encodes both and posts them in a
 * header/body packet. An OK reply passes SIMG_URL and IMG_URL to the ResultListener on the UI
 * thread. The capture Uri and path live between these calls, so they are also saved and restored
 * across Activity recreation.
 */
package com.zalvorio.carposmobile.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalvorio.carposmobile.CarposApplcation;
import com.zalvorio.carposmobile.R;
import com.zalvorio.carposmobile.models.ResultHeader;
import com.zalvorio.carposmobile.net.RestfulAdapter;
import com.zalvorio.carposmobile.service.PacketDto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecognizeCarNumber {
    public static final int REQUEST_RECOGNIZE_PHOTO = 300;
    public static final int REQUEST_RECOGNIZE_IMAGE = 301;
    /**
     * Target sizes passed to BitmapUtil.getScaledDownBitmap for the uploaded image and its
     * thumbnail.
     */
    private static final int IMAGESIZE = 1024;
    private static final int THUMBSIZE = 160;
    private AppCompatActivity mActivity;
    private ProgressDialog mProgressDialog;
    /**
     * Set by startCapture and read by upload; both are cleared by uploadFinished.
     */
    private Uri mImageCaptureUri;
    private String mCurrentPhotoPath;
    private int mRequestId;

    private ResultListener mListener;

    private Thread uploadThread = null;

    public RecognizeCarNumber(AppCompatActivity activity, ResultListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    private void showProgress(final String msg) {
        Logger.debug("showProgress : " + msg);

        // A single dialog is reused while showing; dismissProgress nulls it so the next call
        // creates a fresh one. Callers post this to the UI thread.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
        }

        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    private void dismissProgress() {
        Logger.debug("dismissProgress : ");

        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            mProgressDialog = null;
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    /**
     * Shows a one-button message titled with the app name; the button only closes the dialog.
     */
    private void showAlertDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(mActivity.getString(R.string.app_name));
        builder.setMessage(msg);

        builder.setPositiveButton(mActivity.getString(R.string.popup_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Request Camera Capture
     */
    public void startCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Returns silently when no installed app can take a photo.
        if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
            return;
        }

        File file = null;
        try {
            file = createImageFile();
        } catch (IOException e) {
            Logger.error(e.toString());
        }

        // Continue only if the File was successfully created
        if (file != null) {
            // The authority must match a FileProvider declared in the app manifest, and the file
            // must lie under one of its configured paths, or getUriForFile throws.
            mImageCaptureUri = FileProvider.getUriForFile(mActivity, "com.zalvorio.carposmobile.FileProvider",
                    file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

            mActivity.startActivityForResult(intent, REQUEST_RECOGNIZE_PHOTO);
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds random digits between prefix and suffix and creates the empty file
        // on disk, which the camera then fills.
        File image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        );

        // Remember the file path for reading EXIF orientation later
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    public byte[] getImageData(Bitmap bitmap) {
        Bitmap decodedBmp = BitmapUtil.getScaledDownBitmap(bitmap, IMAGESIZE, true);

        try {
            // The rotation reads EXIF from mCurrentPhotoPath; if the path is null or unreadable,
            // the exception is swallowed and the scaled bitmap is sent unrotated.
            decodedBmp = rotateImageIfRequired(decodedBmp, Uri.parse(mCurrentPhotoPath));
        } catch (Exception e) {
        }

        Logger.debug("Width : " + decodedBmp.getWidth() + ",Height : " + decodedBmp.getHeight());

        ByteArrayOutputStream resultData = new ByteArrayOutputStream();
        // Quality 100 keeps maximum JPEG quality; the byte size comes from scaling alone.
        decodedBmp.compress(Bitmap.CompressFormat.JPEG, 100, resultData);
        return resultData.toByteArray();
    }

    /**
     * Same steps as getImageData with the smaller thumbnail size.
     */
    public byte[] getThumbnailData(Bitmap bitmap) {
        Bitmap decodedBmp = BitmapUtil.getScaledDownBitmap(bitmap, THUMBSIZE, true);

        try {
            decodedBmp = rotateImageIfRequired(decodedBmp, Uri.parse(mCurrentPhotoPath));
        } catch (Exception e) {
        }

        Logger.debug("Width : " + decodedBmp.getWidth() + ",Height : " + decodedBmp.getHeight());

        ByteArrayOutputStream resultData = new ByteArrayOutputStream();
        decodedBmp.compress(Bitmap.CompressFormat.JPEG, 100, resultData);
        return resultData.toByteArray();
    }

    private Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {
        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Only the three pure rotations are handled; mirrored or transposed orientations and a
        // missing tag return the bitmap as is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);

            default:
                return img;
        }
    }

    private Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        // The input bitmap is recycled, so callers must use only the returned one.
        img.recycle();
        return rotatedImg;
    }

    private void uploadPhoto() {
        // Runs upload off the UI thread because loading, scaling and encoding the photo is slow.
        uploadThread = new Thread(new UploadThread());

        uploadThread.start();
    }

    public class UploadThread implements Runnable {
        boolean isRun = true;

        public void run() {
            Logger.info("start upload thread...");
            upload();
            Logger.info("stop upload thread...");
        }
    }

    /**
     * Must run off the UI thread; each dialog change is posted with runOnUiThread.
     */
    private void upload() {
        // 업로드용 인디케이터
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                showProgress("사진을 업로드 중입니다...");
            }
        });

        Bitmap bitmap = null;

        try {
            // Loads the full photo that the camera wrote to the FileProvider Uri; any failure
            // leaves bitmap null.
            bitmap = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), mImageCaptureUri);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        if (bitmap == null) {
            uploadFailed();
            return;
        }

        Logger.debug("Width : " + bitmap.getWidth() + ",Height : " + bitmap.getHeight());

        byte[] imageData = getImageData(bitmap);
        byte[] thumbnailData = getThumbnailData(bitmap);

        // Base64.DEFAULT output contains line breaks, which are sent as part of the body values.
        String imgAll = Base64.encodeToString(imageData, Base64.DEFAULT);
        String imgThumb = Base64.encodeToString(thumbnailData, Base64.DEFAULT);
        String CENTER_SEQ = PreferenceUtil.getInstance(mActivity.getApplicationContext()).getString("CENTER_SEQ", "");
        String MBER_SEQ = PreferenceUtil.getInstance(mActivity.getApplicationContext()).getString("MBER_SEQ", "");

        // CENTER_SEQ comes from preferences and is "" when none is stored.
        HashMap<String, String> headerParams = new HashMap<>();

        headerParams.put("VER", "1.0");
        headerParams.put("CMD", "MB_IMG_NEW");
        headerParams.put("CENTER_SEQ", CENTER_SEQ);

        HashMap<String, String> bodyParams = new HashMap<>();

        bodyParams.put("SIMG_DATA", imgThumb);
        bodyParams.put("FIMG_DATA", imgAll);
        bodyParams.put("EXT", "jpg");

        PacketDto packetDto = new PacketDto<>();
        packetDto.setHeader(headerParams);
        packetDto.setBody(bodyParams);

        // enqueue sends the post asynchronously; exactly one of onResponse and onFailure runs
        // afterwards.
        RestfulAdapter.getInstance(mActivity, CarposApplcation.getInstance().getHttpApiDomain()).doPost(packetDto).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                Logger.debug("response => " + response.body());

                try {
                    // An unsuccessful HTTP status leaves response.body() null, fromJson then gives
                    // null, and the resulting NullPointerException falls through to the
                    // RuntimeException handler.
                    final PacketDto<ResultHeader, HashMap> res = new Gson().fromJson(response.body(),
                            new TypeToken<PacketDto<ResultHeader, HashMap>>() {
                            }.getType());

                    // A non-OK result code (compared ignoring case) shows the server message after
                    // URL-decoding it; the capture state is left set.
                    if (!res.getHeader().getRet().equalsIgnoreCase("OK")) {
                        Logger.error(res.getHeader().getMessage());

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();

                                showAlertDialog(StringUtils.decode(res.getHeader().getMessage()));
                            }
                        });

                        return;
                    }

                    if (res.getBody() != null) {
                        Logger.debug("IMG_URL = " + res.getBody().get("IMG_URL").toString());
                        Logger.debug("SIMG_URL = " + res.getBody().get("SIMG_URL").toString());
                    }

                    // The body must contain both SIMG_URL and IMG_URL. A missing key or null body
                    // throws, and the RuntimeException handler below tells the user.
                    final String sImgUrl = res.getBody().get("SIMG_URL").toString();
                    final String imgUrl = res.getBody().get("IMG_URL").toString();

                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mListener.setRecognizeCarNumber(sImgUrl, imgUrl);
                        }
                    });

                    // Runs after the listener callback is posted, so the fields it clears are no
                    // longer needed by the callback.
                    uploadFinished();
                } catch (RuntimeException e) {
                    Logger.error(e.getLocalizedMessage());
                    uploadFailed();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Transport failures such as no network end here; the capture Uri and path are
                // kept.
                Logger.error(t.getLocalizedMessage());

                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        dismissProgress();
                    }

                });

                // Posted after the dismiss, so the progress dialog is gone before the alert
                // appears.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        showAlertDialog("현재 위치해 있는 곳의 네트워크 환경으로 전송/조회가 되지 않습니다. 네트워크 상태를 확인해 주신 이후 다시 촬영해 주시기 바랍니다.");
                    }
                });
            }
        });
    }

    /**
     * The photo or the reply could not be read: the progress goes and the user is told.
     */
    void uploadFailed() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                showAlertDialog("사진 업로드에 실패 하였습니다.");
            }
        });
    }

    /**
     * 사진 데이터 업로드 종료
     */
    void uploadFinished() {
        // Clears the capture state so a later upload cannot reuse a stale Uri or EXIF path.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        });

        mCurrentPhotoPath = null;
        mImageCaptureUri = null;
    }

    /**
     * on Activity Result
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled or failed capture does nothing and the progress dialog is never shown.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_RECOGNIZE_PHOTO) {
                Logger.debug("REQUEST_TAKE_PHOTO ");
                uploadPhoto();
            } else {
                // Other request codes only log the picked image path; nothing is uploaded.
                if (intent.getData() != null) {
                    String imagePath = intent.getData().getPath();
                    Logger.debug("PICK_IMAGE_MULTIPLE imagePath => " + imagePath);
                }
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mImageCaptureUri != null) {
            outState.putString("outputFileUri", mImageCaptureUri.toString());
        }
        // The path is kept too, for reading the photo's EXIF orientation.
        outState.putString("currentPhotoPath", mCurrentPhotoPath);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        String uri = savedInstanceState.getString("outputFileUri");

        // A missing or empty saved Uri keeps the current value.
        if (!TextUtils.isEmpty(uri)) {
            mImageCaptureUri = Uri.parse(uri);
        }
        // Bundle.getString with a default also keeps the current path when the saved value is
        // null.
        mCurrentPhotoPath = savedInstanceState.getString("currentPhotoPath", mCurrentPhotoPath);
    }

    /**
     * Receives the thumbnail URL first, then the full image URL, on the UI thread.
     */
    public interface ResultListener {
        void setRecognizeCarNumber(String sImgUrl, String imgUrl);
    }
}
