package com.evrario.util;

import android.app.Application;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.evrario.appview.ChatListScreen;
import com.evrario.appview.ChatScreen;
import com.evrario.model.DaoMaster;
import com.evrario.model.DaoSession;

import org.greenrobot.eventbus.EventBus;

/**
 * The Application. Holds the app-wide event bus, job queue and database session, the signed-in
 * user, and which chat screens are showing (read by GcmIntentService to decide on notifications).
 */
public class MyApplicationContext extends Application {

    public static final String DB_NAME = "pwal-db";

    public static EventBus eventBus;
    public static JobManager jobManager;
    public static DaoSession daoSession;

    /**
     * True while the app is in the foreground; kept by LaunchActivity.
     */
    public static boolean appOpened = false;

    private final UserInteraction userInteraction = new UserInteraction();

    /**
     * The chat screens currently resumed, or null. Written on the main thread, read by the push
     * service's worker thread.
     */
    private volatile ChatScreen chatScreen;
    private volatile ChatListScreen chatListScreen;

    @Override
    public void onCreate() {
        super.onCreate();
        eventBus = EventBus.builder().build();
        jobManager = new JobManager(new Configuration.Builder(this)
                .minConsumerCount(1)
                .maxConsumerCount(3)
                .loadFactor(3)
                .consumerKeepAlive(120)
                .build());
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, DB_NAME);
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public UserInteraction getUserInteraction() {
        return userInteraction;
    }

    /**
     * Called with the screen on resume and with null on pause.
     */
    public void bindChatScreenOpen(ChatScreen chatScreen) {
        this.chatScreen = chatScreen;
    }

    public void bindChatListScreenOpen(ChatListScreen chatListScreen) {
        this.chatListScreen = chatListScreen;
    }

    public boolean isChatScreenOpen() {
        return chatScreen != null;
    }

    public boolean isChatListScreenOpen() {
        return chatListScreen != null;
    }

    public ChatScreen getChatActivity() {
        return chatScreen;
    }
}
