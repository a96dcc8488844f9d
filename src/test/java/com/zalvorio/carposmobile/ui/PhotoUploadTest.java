/*
 * Drives PhotoActivity through camera and gallery input, the confirm dialog, the upload to the
 * stub, and the uploaded list with its detail screen. It also drives MainActivity's car-number
 * photo through the bridge. setUp boots the app, registers a camera activity and stores the center
 * and member numbers. Helpers take a photo and write its memo, confirm the upload dialog, and tap
 * a view through real touch events. Each test then checks what the stub received under IMG_NEW,
 * IMG_INQ or MB_IMG_NEW, and what the screen shows.
 */
package com.zalvorio.carposmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.zalvorio.carposmobile.AppHost;
import com.zalvorio.carposmobile.R;
import com.zalvorio.carposmobile.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import apistub.ApiServerStub;

/**
 * Photos taken, uploaded one by one, listed and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {
    private ApiServerStub stub;

    @Before
    public void setUp() throws Exception {
        stub = AppHost.boot();
        // Registers an activity for ACTION_IMAGE_CAPTURE so the capture button's intent resolves
        // and takePicture can answer it.
        AppHost.installCamera();
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).putString("CENTER_SEQ", "7");
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).putString("MBER_SEQ", "21");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private PhotoActivity openPhotoScreen(String carNumber) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class);
        // The CAR_NUMBER extra names the car. An empty value is used below to draw the server's
        // error reply.
        intent.putExtra("CAR_NUMBER", carNumber);
        return Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
    }

    /** Takes a photo with the camera and writes its memo on the new page. */
    private void capture(PhotoActivity activity, String memo) throws Exception {
        // The click starts the camera request; takePicture answers it with a 1600x1200 JPEG
        // written to the requested output.
        activity.findViewById(R.id.btn_capture).performClick();
        AppHost.takePicture(activity, 1600, 1200);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // With N pages the newest one is titled "사진 업로드 #N"; after the second capture the count is
        // 2, so the title is "#2".
        String title = "사진 업로드 #" + pager.getAdapter().getCount();
        // The page is matched by its title, not by child index, because the pager's child order
        // does not follow page order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.equals(((TextView) page.findViewById(R.id.tv_title)).getText().toString())) {
                ((EditText) page.findViewById(R.id.et_memo)).setText(memo);
            }
        }
    }

    private void confirmUpload(PhotoActivity activity, String question) {
        activity.findViewById(R.id.btn_upload).performClick();
        // The dialog's question must match exactly before its positive button is pressed.
        assertEquals(question, AppHost.lastDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The touch goes to the view's centre in window coordinates: a 100x40 view at (0,200) is
        // touched at (50,220).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        // A down and then an up 50 ms later, both sent through the root view. RecyclerView's item
        // touch listener sees them as a single tap, which performClick would bypass.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void twoPhotosAreUploadedListedAndShown() throws Exception {
        PhotoActivity activity = openPhotoScreen("12가3456");
        assertFalse(activity.findViewById(R.id.btn_upload).isEnabled());
        capture(activity, "앞 범퍼 긁힘");
        capture(activity, "오른쪽 타이어");
        assertEquals(View.GONE, activity.findViewById(R.id.dummyLayout).getVisibility());
        ((EditText) activity.findViewById(R.id.et_mileg)).setText("45300");
        // The third lift is checked, so the question names lift 3 and every photo carries LIFT_NO
        // 3.
        activity.<android.widget.RadioGroup>findViewById(R.id.rg_photos).check(R.id.rb_third);

        confirmUpload(activity, "3번 리프트에 2장의 사진을 업로드 하시겠습니까?");
        AppHost.waitFor("the upload", () -> "사진을 업로드 하였습니다.".equals(AppHost.lastDialogMessage()));

        // The photos are stored in upload order, so index 0 is the first capture; each photo
        // carries the memo, lift, mileage and car number.
        List<JsonObject> photos = stub.photos();
        assertEquals(2, photos.size());
        assertEquals("앞 범퍼 긁힘", photos.get(0).get("MEMO").getAsString());
        assertEquals("오른쪽 타이어", photos.get(1).get("MEMO").getAsString());
        for (JsonObject photo : photos) {
            assertEquals("3", photo.get("LIFT_NO").getAsString());
            assertEquals("45300", photo.get("MILEG").getAsString());
            assertEquals("12가3456", photo.get("CAR_NUM").getAsString());
        }
        // After a successful batch the pages are cleared and the upload button is disabled again.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertFalse(activity.findViewById(R.id.btn_upload).isEnabled());

        // The uploaded list for the car, and a tap on a row opens its detail.
        ((android.widget.RadioButton) activity.findViewById(R.id.rb_show_photo)).performClick();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The wait covers both the adapter's two items and their two laid-out rows, so
        // getChildAt(0) exists.
        AppHost.waitFor("the list", () -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        View row = list.getChildAt(0);
        String date = photos.get(0).get("REG_DTTM").getAsString();
        // A row's title is the server's REG_DTTM, then " / ", then the car number; the mileage
        // gets a km suffix.
        assertEquals(date + " / 12가3456", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("45300km", ((TextView) row.findViewById(R.id.tv_mileg)).getText().toString());
        assertEquals("앞 범퍼 긁힘", ((TextView) row.findViewById(R.id.et_memo)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.iv_photo)).getDrawable());

        // The tap reaches onItemClick, which starts PhotoDetailActivity; the started intent is
        // then used to build that screen.
        tap(row);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        PhotoDetailActivity shown = Robolectric.buildActivity(PhotoDetailActivity.class, detail).setup().get();
        assertEquals("주행거리 : 45300km 앞 범퍼 긁힘", ((TextView) shown.findViewById(R.id.tv_content)).getText().toString());
        assertNotNull(((ImageView) shown.findViewById(R.id.iv_photo)).getDrawable());
    }

    @Test
    public void errorReplyStopsTheBatchWithTheServersMessage() throws Exception {
        // With an empty car number the stub answers the first IMG_NEW with an error reply, and its
        // message is shown in a dialog.
        PhotoActivity activity = openPhotoScreen("");
        capture(activity, "첫 사진");
        capture(activity, "둘째 사진");

        confirmUpload(activity, "1번 리프트에 2장의 사진을 업로드 하시겠습니까?");
        AppHost.waitFor("the error", () -> "차량번호가 없습니다.".equals(AppHost.lastDialogMessage()));
        // This waits long enough for the batch to send a second photo if it were going to; only
        // one IMG_NEW must arrive, and both pages must stay.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, stub.received("IMG_NEW").size());
        assertTrue(stub.photos().isEmpty());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    /** The batch stops with the failure dialog and no progress left on screen. */
    private void assertUploadFailed() throws Exception {
        AppHost.waitFor("the failure", () -> "사진 업로드에 실패 하였습니다.".equals(AppHost.lastDialogMessage()));
        assertTrue(stub.photos().isEmpty());
        // No ProgressDialog may still be showing once the failure dialog is up.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof android.app.ProgressDialog && dialog.isShowing()));
    }

    @Test
    public void serverFailureStopsTheBatch() throws Exception {
        PhotoActivity activity = openPhotoScreen("12가3456");
        capture(activity, "첫 사진");
        capture(activity, "둘째 사진");
        stub.failWith(500);

        confirmUpload(activity, "1번 리프트에 2장의 사진을 업로드 하시겠습니까?");
        assertUploadFailed();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // One IMG_NEW only: the first failed photo ends the batch.
        assertEquals(1, stub.received("IMG_NEW").size());

        // The uploaded list cannot be had either; the screen stays.
        ((android.widget.RadioButton) activity.findViewById(R.id.rb_show_photo)).performClick();
        // The list request is made once. After it fails, the adapter stays empty and the activity
        // stays open.
        AppHost.waitFor("the list request", () -> stub.received("IMG_INQ").size() == 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void photoTakenWhileTheScreenIsRebuiltIsKept() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class);
        ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class, intent).setup();
        controller.get().findViewById(R.id.btn_capture).performClick();
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Uri output = request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // recreate() destroys and rebuilds the activity between the camera request and its result,
        // so the result reaches the new instance.
        controller.recreate();
        try (OutputStream out = controller.get().getContentResolver().openOutputStream(output)) {
            out.write(AppHost.jpeg(64, 48));
        }
        shadowOf(controller.get()).receiveResult(request, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The new instance still knows the output Uri chosen before the rebuild and uses it for
        // the first item.
        assertEquals(output, controller.get().items.get(0).getImageUri());
    }

    @Test
    public void galleryPickAddsAtMostTenPhotos() throws Exception {
        PhotoActivity activity = openPhotoScreen("12가3456");
        activity.findViewById(R.id.btn_add_photo).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picture = new File(activity.getCacheDir(), "picked.jpg");
        Files.write(picture.toPath(), AppHost.jpeg(64, 48));
        ClipData picked = ClipData.newRawUri("photos", Uri.fromFile(picture));
        // The loop adds ten items to the one from newRawUri, so eleven are picked; only ten pages
        // are kept, and a dialog states the limit.
        for (int i = 1; i < 11; i++) {
            picked.addItem(new ClipData.Item(Uri.fromFile(picture)));
        }
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(10, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals("사진은 10장까지 업로드 가능합니다.", AppHost.lastDialogMessage());
    }

    @Test
    public void carNumberPhotoUrlsReachThePage() throws Exception {
        MainActivity main = AppHost.launch();
        // Empty info; the bridge posts the call to the UI thread, and takePicture answers the
        // camera request it makes.
        AppHost.bridge(main).recognizeCarNumber("");
        AppHost.takePicture(main, 800, 600);
        WebView web = AppHost.webView(main);
        AppHost.waitFor("the page's script", () -> shadowOf(web).getLastEvaluatedJavascript() != null);

        assertEquals(1, stub.received("MB_IMG_NEW").size());
        // JSONObject.quote escaped each "/" as "\/", so they are undone first. The pattern needs
        // both addresses on the stub's host with the same number, the first with the _s suffix.
        String script = shadowOf(web).getLastEvaluatedJavascript().replace("\\/", "/");
        assertTrue(script, script.matches("setRecognizeCarNumber\\(\"http://127\\.0\\.0\\.1:\\d+/img/(\\d+)_s\\.jpg\","
                + "\"http://127\\.0\\.0\\.1:\\d+/img/\\1\\.jpg\"\\)"));
    }

    @Test
    public void carNumberPhotoToAServerThatFailsShowsTheFailure() throws Exception {
        MainActivity main = AppHost.launch();
        stub.failWith(500);
        AppHost.bridge(main).recognizeCarNumber("");
        AppHost.takePicture(main, 800, 600);
        AppHost.waitFor("the upload", () -> stub.received("MB_IMG_NEW").size() == 1);
        assertUploadFailed();
        // A failed upload evaluates no script, so the page is never called.
        assertNull(shadowOf(AppHost.webView(main)).getLastEvaluatedJavascript());
    }
}
