package com.zalvorio.carposmobile.firebase;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvorio.carposmobile.Keys;
import com.zalvorio.carposmobile.R;
import com.zalvorio.carposmobile.ui.MainActivity;
import com.zalvorio.carposmobile.utils.Logger;

import java.io.IOException;
import java.util.Map;

/**
 * Handles FCM messages. Each one is rebroadcast and plays a sound, and on API 26 and up it also
 * posts a notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The new token is only logged here.
        Logger.debug(String.format("token : %s", s));
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.debug("From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        Logger.debug("Message payload: " + remoteMessage);
        if (remoteMessage.getData().size() > 0) {
            Logger.debug("Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {

            Logger.debug("Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Every message, whether data-only or notification-only, is rebroadcast with the whole
        // RemoteMessage as a Parcelable extra, to this app's own receivers only.
        Intent intent = new Intent(Keys.IntentKeys.INTENT_FILTER_PUSH.getCode());
        intent.setPackage(getPackageName());
        intent.putExtra(Keys.IntentKeys.INTENT_FILTER_PUSH_MESSAGE.getCode(), remoteMessage);
        sendBroadcast(intent);

        //알림음 추가
        playNotiSound();

        //일반푸시 handler
        Map<String, String> extraData = remoteMessage.getData();
        String pushTitle = extraData.get("title");
        String pushContent = extraData.get("message");
        String pushLink = extraData.get("url");

        // api26 이상에서는 아래 코드로 show Notification 작업을 한다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 no notification is posted here. The sound above still plays on every
            // version.
            sendNotification(remoteMessage);
        }

    }

    /**
     * Plays the default notification sound on a new player, released when playback completes.
     * Failures are printed, release the player, and do not stop message handling.
     */
    private void playNotiSound() {

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(this, notification);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // 알림음이 재생이 완료된 시점에 호출
                    mp.release();
                }
            });
            mediaPlayer.start(); // 알림음 재생 시작
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mediaPlayer.release();
        } catch (SecurityException e) {
            e.printStackTrace();
            mediaPlayer.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mediaPlayer.release();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param remoteMessage FCM message body received.
     */
    private void sendNotification(RemoteMessage remoteMessage) {

        String push_title, push_content, push_link;

        Intent intent;
        // Absent keys become empty strings, so the isEmpty checks below never see a missing value.
        if (remoteMessage.getData().size() > 0) {
            //딥링크의 역할을 하는 부분 Extras로 부터 넘어온 데이터
            push_link = remoteMessage.getData().containsKey(Keys.IntentKeys.INTENT_FILTER_EXTRAS_DATA_LINK.getCode()) ? remoteMessage.getData().get(Keys.IntentKeys.INTENT_FILTER_EXTRAS_DATA_LINK.getCode()) : "";
            push_title = remoteMessage.getData().containsKey(Keys.IntentKeys.INTENT_FILTER_EXTRAS_DATA_TITLE.getCode()) ? remoteMessage.getData().get(Keys.IntentKeys.INTENT_FILTER_EXTRAS_DATA_TITLE.getCode()) : "";
            push_content = remoteMessage.getData().containsKey(Keys.IntentKeys.INTENT_FILTER_EXTRAS_DATA_MESSAGE.getCode()) ? remoteMessage.getData().get(Keys.IntentKeys.INTENT_FILTER_EXTRAS_DATA_MESSAGE.getCode()) : "";
        } else {
            push_link = "";
            push_title = "";
            push_content = "";
        }
        //MainActivity호출
        intent = new Intent(this, MainActivity.class);
        //DeepLink가 있을 경우 Intent에 해당 링크를 첨부시킨다.
        if (!push_link.isEmpty()) {
            intent.setAction(Keys.IntentKeys.INTENT_FILTER_OPEN_BROWSER.getCode());
            if (!push_link.isEmpty()) {
                intent.setData(Uri.parse(push_link));
                intent.putExtra("url", push_link);
                Logger.debug("link:" + push_link);
            }
            if (!push_title.isEmpty()) {
                intent.putExtra("title", push_title);
            }
            if (!push_content.isEmpty()) {
                intent.putExtra("message", push_content);
            }
        }
        // CLEAR_TOP reuses a running MainActivity instead of stacking another instance on top of
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        //앱이 종료되어도 딥링크를 통해서 메시지를 확인할수 있다.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        @SuppressLint("StringFormatInvalid")
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_stat_icon_48_white))
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle(push_title)
                        .setContentText(push_content)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the user's settings, so calling
            // this on every message does not reset them.
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each notification replaces the previous one, so only the latest is
        // shown.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * From API 21 a white icon is used, otherwise the launcher icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_36_white : R.mipmap.ic_launcher;
    }
}
