/*
 * Holds the kit's process-wide configuration and session state in one lazily created singleton.
 * Game code configures it through chained setters, then drives it with init and start. init stores
 * a weak reference to the host activity and starts LongRunningService; start resets the stored
 * play time and opens V2LoginDialog on the UI thread, so init has to come first. The age, id, name
 * and password getters read the stored user back through SharePreferenceUtil on each call.
 * getCallback wraps the game's own check callback so that kit activities and dialogs are cleared
 * before the game hears continue or exit.
 */
package com.velnelia.opalyer.antiaddictionkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseActivityDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseDialog;
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionCheckCallback;
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionEntryCallback;
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionPageCallback;
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2LoginDialog;
import com.velnelia.opalyer.antiaddictionkit.v2.timer.LongRunningService;

import java.lang.ref.WeakReference;

public class CgAntiAddiction {

    /**
     * Volatile so that the unlocked first read in getInstance only sees a fully built instance
     * once another thread has published it.
     */
    private static volatile CgAntiAddiction cgAntiAddiction;
    //弱引用activity ,activity activity的生命用绑定
    private WeakReference<Activity> activityWeakReference;
    // 游戏名称
    private String gameName;

    /**
     * Empty means not yet known. getEnv then loads the value that setEnv saved to preferences and
     * caches it here.
     */
    private String env = "";
    /**
     * In AntiAddictionHadLoginActivity, 1 makes the switch-account button open
     * PortraitLoginActivity; any other value opens LandLoginActivity.
     */
    private int screenOrientation = 1;
    //用户未登陆状态时原始的背景id，不填则采用默认背景
    private int registerBgImgId = -1;
    //是否需要开启游戏防沉迷。默认开启
    private boolean needAntiAddiction = true;
    //防沉迷统计回调
    private volatile AntiAddictionPageCallback pageCallback;
    //用户未登陆状态时原始的背景id，不填则采用默认背景
    private int loginBgImgId = -1;
    //用户已登陆状态时原始的背景id，不填则采用默认背景
    private int hadLoginBgImgId = -1;
    //是否使用全屏模式，默认不开启全屏
    private boolean needFullScreen = false;
    private int viewStyle = 1;
    private int gameWidth = 0;
    private int gameHeight = 0;
    private boolean debugMode = false;
    //入口回调
    private volatile AntiAddictionEntryCallback entryCallback;

    private CgAntiAddiction() {
    }

    private String sourceGindex;
    //登录回调
    private AntiAddictionCheckCallback antiAddictionCheckCallback;
    //sdk自身有内部默认实现的登录回调
    private volatile AntiAddictionCheckCallback defaultCallback;
    private String loginPicPath;
    private String ageLimitPicPath;
    private String ageLimitTxt;
    //服务提供方的渠道名称
    private String channelName;
    private int sourcePlatFrom = 1;
    // 登录凭证、实名状态与是否已上报角色，来自 V2 登录结果
    private String authToken;
    private int realNameStatus;
    private int hasReportRole;

    /**
     * Double-checked locking: the fast path skips the lock once the instance exists. The second
     * null check inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static CgAntiAddiction getInstance() {
        if (cgAntiAddiction != null) {
            return cgAntiAddiction;
        }
        synchronized (CgAntiAddiction.class) {
            if (cgAntiAddiction == null) {
                cgAntiAddiction = new CgAntiAddiction();
            }
        }
        return cgAntiAddiction;
    }

    public WeakReference<Activity> getActivityWeakReference() {
        return activityWeakReference;
    }

    /**
     * Returns 0 when there is no context, no stored user, or a stored user whose uid is 0, which
     * these getters treat as nobody logged in. Otherwise it returns the stored age.
     */
    public int getAge(Context context) {
        if (context == null) {
            return 0;
        }
        LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(context);
        if (loginResult == null) {
            return 0;
        } else {
            if (loginResult.getUid() == 0) {
                return 0;
            }
            return loginResult.getAge();
        }
    }

    public String getAgeLimitPicPath() {
        return ageLimitPicPath;
    }

    public String getAgeLimitTxt() {
        return ageLimitTxt;
    }

    /**
     * Builds the wrapper once and then reuses it. The game's callback field is read when each
     * method runs, so a setCallback made after this call still takes effect.
     */
    public AntiAddictionCheckCallback getCallback() {
        if (defaultCallback == null) {
            defaultCallback = new AntiAddictionCheckCallback() {
                @Override
                public void continuePlay() {
                    // Closes the kit's activities and both dialog kinds before the game is told,
                    // so no kit screen is left above the game.
                    ActivityManager.INSTANCE.clear();
                    BaseDialog.Companion.clear();
                    BaseActivityDialog.Companion.clear();
                    // Play time is reset only when anti-addiction is on and the activity is still
                    // alive, because the preference store needs a context.
                    if (CgAntiAddiction.getInstance().isNeedAntiAddiction() && CgAntiAddiction.getInstance().getActivityWeakReference() != null &&
                            CgAntiAddiction.getInstance().getActivityWeakReference().get() != null) {
                        SharePreferenceUtil.INSTANCE.resetPlayTime(CgAntiAddiction.getInstance().getActivityWeakReference().get());
                    }
                    if (antiAddictionCheckCallback != null) {
                        antiAddictionCheckCallback.continuePlay();
                    }
                    // After the game has been told, the stored user record is read and written
                    // back as JSON on a background thread.
                    ThreadSwitchHelper.getInstance().doInBackGround(new Func0() {
                        @Override
                        public void call() {
                            LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(CgAntiAddiction.getInstance().getActivityWeakReference().get());
                            SharePreferenceUtil.INSTANCE.updateUserInfo(CgAntiAddiction.getInstance().getActivityWeakReference().get(), CgGsonUtil.toJson(loginResult));
                        }
                    });
                }

                @Override
                public void exit() {
                    // Unlike continuePlay, exit leaves BaseActivityDialog open and does not reset
                    // play time.
                    ActivityManager.INSTANCE.clear();
                    BaseDialog.Companion.clear();
                    if (antiAddictionCheckCallback != null) {
                        antiAddictionCheckCallback.exit();
                    }
                }
            };
        }
        return defaultCallback;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public int getRealNameStatus() {
        return realNameStatus;
    }

    public void setRealNameStatus(int realNameStatus) {
        this.realNameStatus = realNameStatus;
    }

    public int getHasReportRole() {
        return hasReportRole;
    }

    public void setHasReportRole(int hasReportRole) {
        this.hasReportRole = hasReportRole;
    }

    /**
     * Closes the login dialog (the kit's only activity-sized dialog).
     */
    public void hideAccountDialog() {
        BaseActivityDialog.Companion.clear();
    }

    public String getChannelName() {
        return channelName;
    }

    public AntiAddictionEntryCallback getEntryCallback() {
        return entryCallback;
    }

    /**
     * Lazy load: while env is still empty and an activity reference exists, the saved value is
     * read from preferences; later calls return the cached string.
     */
    public String getEnv() {
        if (env.isEmpty() && activityWeakReference != null) {
            env = SharePreferenceUtil.INSTANCE.getEnv(activityWeakReference.get());
        }
        return env;
    }

    public int getGameHeight() {
        return gameHeight;
    }

    public String getGameName() {
        return gameName;
    }

    public int getGameWidth() {
        return gameWidth;
    }

    public int getHadLoginBgImgId() {
        return hadLoginBgImgId;
    }

    public int getLoginBgImgId() {
        return loginBgImgId;
    }

    public String getLoginPicPath() {
        return loginPicPath;
    }

    public AntiAddictionPageCallback getPageCallback() {
        return pageCallback;
    }

    /**
     * Appending "" turns the stored password into a String. A missing context or record gives an
     * empty string instead.
     */
    public String getPwd(Context context) {
        if (context == null) {
            return "";
        }
        LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(context);
        if (loginResult == null) {
            return "";
        } else {
            return loginResult.getLoginPassword() + "";
        }
    }

    public int getRegisterBgImgId() {
        return registerBgImgId;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public String getSourceGindex() {
        return sourceGindex;
    }

    public int getSourcePlatFrom() {
        return sourcePlatFrom;
    }

    /**
     * A uid of 0 counts as no user and maps to an empty string; a uid of 42 returns "42".
     */
    public String getUserId(Context context) {
        if (context == null) {
            return "";
        }
        LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(context);
        if (loginResult == null) {
            return "";
        } else {
            if (loginResult.getUid() == 0)
                return "";
            else
                return loginResult.getUid() + "";
        }
    }

    public String getUserName(Context context) {
        if (context == null) {
            return "";
        }
        LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(context);
        if (loginResult == null) {
            return "";
        } else {
            return loginResult.getLoginName() + "";
        }
    }

    public int getViewStyle() {
        return viewStyle;
    }

    /**
     * A null activity leaves the state untouched and starts nothing. Otherwise the reference is
     * replaced and LongRunningService is started with the new activity as context, so every
     * non-null call issues another startService request.
     */
    public CgAntiAddiction init(Activity activity) {
        if (activity == null) return this;
        DateUtil.INSTANCE.getServiceDate();
        activityWeakReference = new WeakReference<>(activity);
        Intent intent = new Intent(getActivityWeakReference().get(), LongRunningService.class);
        getActivityWeakReference().get().startService(intent);
        return this;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isNeedAntiAddiction() {
        return needAntiAddiction;
    }

    public boolean isNeedFullScreen() {
        return needFullScreen;
    }

    public CgAntiAddiction setAgeLimitPicPath(String ageLimitPicPath) {
        this.ageLimitPicPath = ageLimitPicPath;
        return this;
    }

    public CgAntiAddiction setAgeLimitTxt(String ageLimitTxt) {
        this.ageLimitTxt = ageLimitTxt;
        return this;
    }

    public CgAntiAddiction setCallback(AntiAddictionCheckCallback antiAddictionCheckCallback) {
        this.antiAddictionCheckCallback = antiAddictionCheckCallback;
        return this;
    }

    public CgAntiAddiction setChannelName(String channelName) {
        this.channelName = channelName;
        return this;
    }

    public CgAntiAddiction setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }

    public CgAntiAddiction setEntryCallback(AntiAddictionEntryCallback entryCallback) {
        this.entryCallback = entryCallback;
        return this;
    }

    /**
     * The value is saved to preferences only when an activity reference exists. Before init it
     * lives only in this field, which getEnv still returns because the field is no longer empty.
     */
    public CgAntiAddiction setEnv(String env) {
        this.env = env;
        if (activityWeakReference != null)
            SharePreferenceUtil.INSTANCE.saveEnv(activityWeakReference.get(), env);
        return this;
    }

    public CgAntiAddiction setFullScreen(boolean needFullScreen) {
        this.needFullScreen = needFullScreen;
        return this;
    }

    public CgAntiAddiction setGameHeight(int gameHeight) {
        this.gameHeight = gameHeight;
        return this;
    }

    public CgAntiAddiction setGameName(String gameName) {
        this.gameName = gameName;
        return this;
    }

    public CgAntiAddiction setGameWidth(int gameWidth) {
        this.gameWidth = gameWidth;
        return this;
    }

    public CgAntiAddiction setHadLoginBgImgId(int hadLoginBgImgId) {
        this.hadLoginBgImgId = hadLoginBgImgId;
        return this;
    }

    public CgAntiAddiction setLoginBgImgId(int loginBgImgId) {
        this.loginBgImgId = loginBgImgId;
        return this;
    }

    public CgAntiAddiction setLoginPicPath(String loginPicPath) {
        this.loginPicPath = loginPicPath;
        return this;
    }

    /**
     * 设置是否需要防沉迷。默认是需要开启。
     *
     * @param needAntiAddiction true 表示需要防沉迷，false表示不需要防沉迷
     */
    public CgAntiAddiction setNeedAntiAddiction(boolean needAntiAddiction) {
        // When false, continuePlay skips the play-time reset.
        this.needAntiAddiction = needAntiAddiction;
        return this;
    }

    public CgAntiAddiction setPageCallback(AntiAddictionPageCallback pageCallback) {
        this.pageCallback = pageCallback;
        return this;
    }

    public CgAntiAddiction setRegisterBgImgId(int registerBgImgId) {
        this.registerBgImgId = registerBgImgId;
        return this;
    }

    public CgAntiAddiction setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
        return this;
    }

    public CgAntiAddiction setSourceGindex(String sourceGindex) {
        this.sourceGindex = sourceGindex;
        return this;
    }

    public CgAntiAddiction setSourcePlatFrom(int sourcePlatFrom) {
        this.sourcePlatFrom = sourcePlatFrom;
        return this;
    }

    public CgAntiAddiction setViewStyle(int viewStyle) {
        this.viewStyle = viewStyle;
        return this;
    }

    /**
     * Expects init to have stored an activity, because the play-time reset reads it directly. The
     * UI task reads the reference again and quietly does nothing if the activity has been
     * collected by then.
     */
    public void start() {
        SharePreferenceUtil.INSTANCE.resetPlayTime(getActivityWeakReference().get());
        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override
            public void call() {
                Activity activity = activityWeakReference.get();
                if (activity == null) return;
                V2LoginDialog v2LoginDialog = new V2LoginDialog(activity);
                v2LoginDialog.show();
            }
        });
    }

    /**
     * Swaps the activity reference without starting LongRunningService, unlike init. A null
     * argument is wrapped as it is, so get() returns null afterwards.
     */
    public void updateActivity(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }
}
