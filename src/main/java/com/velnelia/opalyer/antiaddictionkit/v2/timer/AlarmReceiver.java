/*
 * Counts play time for anti-addiction checks, treating each onReceive call as five seconds of
 * play. Each call loads the saved user. It recomputes age from a yyyyMMdd birthday and saves it
 * when the value changed, or asks the server for age and birthday when no birthday is stored.
 * Every 120 counted calls (2 in debug mode), it resets the counter, refreshes the server date and
 * shows a real-name dialog if age is still 0. A play-limit dialog is shown on the UI thread for
 * users under the age limit whenever DateUtil reports that play is not allowed.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.timer;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog;
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;
import com.velnelia.opalyer.antiaddictionkit.util.NetPathManager;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;
import com.velnelia.opalyer.antiaddictionkit.v2.arch.AntiAddictionLifecycleListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

// 定时任务，计算时长/显示弹窗/统一查询age
public class AlarmReceiver {
    private static AlarmReceiver alarmReceiver;
    private RealNameTipDialog realNameTipDialog;
    private PlayLimitTipDialog limitTipDialog;
    /**
     * Static call counter shared by all callers; it decides when the periodic server sync happens.
     */
    private static int timeCount;
    /**
     * Set once the play-limit dialog is shown and never cleared in this class.
     */
    private static boolean dialogFlag;

    private AlarmReceiver() {
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public synchronized static AlarmReceiver getInstance() {
        if (null != alarmReceiver) {
            return alarmReceiver;
        }
        alarmReceiver = new AlarmReceiver();
        return alarmReceiver;
    }

    // 生日为空时向服务端查询age并保存
    private void query(final Context context, final LoginResult loginResult) {
        // Sends the uid as a query parameter. Only a non-null, ok result with data copies age and
        // birthday into the passed LoginResult and saves it as JSON. The response arrives
        // asynchronously, so the calling onReceive keeps using the old age.
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("uid", loginResult.getUid() + "");
        String queryData = HttpUtil.formatQueryData(paramMap);
        HttpUtil.get(NetPathManager.PATH_QUERY_AGE, queryData, new TypeToken<BaseResult<LoginResult>>() {
                }.getType(),
            new NetCallback<BaseResult<LoginResult>>() {
                @Override
                public void onStart() {

                }

                @Override
                public void onError(Exception e) {
                    // Errors leave the stored user unchanged, so a later call with a still-empty
                    // birthday queries again.
                    Log.d("", "");
                }

                @Override
                public void onNext(BaseResult<LoginResult> result) {
                    if (result == null) {
                        return;
                    }
                    if (!result.isOk()) {
                        return;
                    }

                    final LoginResult info = result.getData();
                    if (null == info) {
                        return;
                    }
                    int age = info.getAge();
                    String birthday = info.getBirthday();
                    loginResult.setAge(age);
                    loginResult.setBirthday(birthday);
                    final String userJson = CgGsonUtil.toJson(loginResult);
                    SharePreferenceUtil.INSTANCE.updateUserInfo(context, userJson);
                }
            });
    }

    /**
     * Reports whether the play-limit dialog has been shown since the class was loaded.
     */
    public boolean isHadShowDialog() {
        return dialogFlag;
    }

    // 每次调用累计5秒游戏时长，每隔一定次数同步服务器时间并检查实名
    public void onReceive(Context context) {
        // When anti-addiction does not apply, nothing is counted and no play time is added.
        if (!CgAntiAddiction.getInstance().isNeedAntiAddiction()) {
            return;
        }

        // The counter advances before the active-activity check, so calls made while no activity
        // is active still move the sync schedule forward.
        timeCount++;

        if (AntiAddictionLifecycleListener.activeActivityCount.get() <= 0) {
            return;
        }

        long playTime = SharePreferenceUtil.INSTANCE.getPlayTime(context);
        String birthday = "";
        int age = 0;
        try {
            LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(context);
            // With no logged-in user (null or uid 0), the method returns from inside the try, so
            // no play time is saved and no dialog is shown.
            if (null == loginResult) {
                return;
            }

            if (loginResult.getUid() == 0) {
                return;
            }

            age = loginResult.getAge();
            birthday = loginResult.getBirthday();
            // Example: stored age 17 with a birthday that now gives 18 updates the age to 18 and
            // saves it. A parse failure is caught below, keeping the stored age and continuing.
            if (birthday != null && !birthday.isEmpty()) {
                // 生日不为空
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                Date date = sdf.parse(birthday);
                int birthdayAge = DateUtil.INSTANCE.getAge(date);
                if (age != birthdayAge) {
                    loginResult.setAge(birthdayAge);
                    age = birthdayAge;
                    final String userJson = CgGsonUtil.toJson(loginResult);
                    SharePreferenceUtil.INSTANCE.updateUserInfo(context, userJson);
                }
            } else {
                query(context, loginResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Each processed call adds 5000 ms; for example, 12 calls add one minute.
        SharePreferenceUtil.INSTANCE.savePlayTime(context, playTime + 5000);

        // Ten minutes of 5-second ticks: 600 / 5 = 120 calls between syncs.
        int pushTime = 10 * 60 / 5;

        if (CgAntiAddiction.getInstance().isDebugMode()) {
            // 10s
            pushTime = 2;
        }
        if (timeCount >= pushTime) {
            timeCount = 0;

            DateUtil.INSTANCE.getServiceDate();
            // Age 0 means age is unknown; the prompt is built on the UI thread, and only if the
            // referenced activity still exists.
            if (age == 0) {
                ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                    @Override
                    public void call() {
                        if (null != CgAntiAddiction.getInstance().getActivityWeakReference()
                                && null != CgAntiAddiction.getInstance().getActivityWeakReference().get()) {
                            realNameTipDialog = new RealNameTipDialog(CgAntiAddiction.getInstance()
                                    .getActivityWeakReference().get(), false).build();
                            realNameTipDialog.show();
                        }
                    }
                });
            }
        }
        // Checked on every processed call, not only at sync time, so while play is not allowed a
        // new limit dialog is built and shown every call. It requires a known, nonzero age below
        // ActivityManager.LimitAge and a non-empty birthday.
        try {
            // 在限制时间弹窗
            if (age != 0 && age < ActivityManager.LimitAge && !DateUtil.INSTANCE.canPlay() && null != birthday && !birthday.isEmpty()) {
                ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                    @Override
                    public void call() {
                        if (null != CgAntiAddiction.getInstance().getActivityWeakReference()
                                && null != CgAntiAddiction.getInstance().getActivityWeakReference().get()) {
                            limitTipDialog = new PlayLimitTipDialog(CgAntiAddiction.getInstance()
                                    .getActivityWeakReference().get()).build();
                            limitTipDialog.show();
                            // Set only after show runs on the UI thread, so isHadShowDialog can
                            // still return false right after the dialog has been scheduled.
                            dialogFlag = true;
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
