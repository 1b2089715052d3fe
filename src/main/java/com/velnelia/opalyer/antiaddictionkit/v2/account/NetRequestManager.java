/*
 * Static helpers that get an anti-addiction account over HTTP and cache it through
 * SharePreferenceUtil. Each method first switches to the UI thread with ThreadSwitchHelper. It
 * then sends a GET (random user) or a POST (login) built from query params or a JSON body, and
 * reports the result to a Func1<Boolean>. The random-user methods skip the request when the cached
 * LoginResult already has a non-empty login name. The login methods stamp the result with
 * elapsedRealtime and the submitted password before caching it. The interactive variants add a
 * delayed progress dialog, toasts and data reports, while the launch variants stay silent.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.WhiteScreenDialog;
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.Func1;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;
import com.velnelia.opalyer.antiaddictionkit.util.NetPathManager;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;
import com.velnelia.opalyer.antiaddictionkit.util.ToastUtil;
import com.velnelia.opalyer.antiaddictionkit.v2.upload.DataReportManager;

import java.util.HashMap;

/**
 * 网络请求桥梁
 *
 */
public class NetRequestManager {

    /**
     * 游戏启动时候 异步后台获取随机用户信息
     *
     * @param deviceId:设备Id
     */
    public static void getLaunchRandomUser(final Activity activity, final String deviceId, final Func1<Boolean> successCallback) {
        // With no activity the method returns without calling successCallback, so the caller never
        // hears back.
        if (activity == null) {
            return;
        }
        // A cached user whose login name is non-empty counts as already registered, so the
        // callback gets true at once and no request is sent. A null user or an empty name falls
        // through to the network.
        final LoginResult userInfo = SharePreferenceUtil.INSTANCE.getUserInfo(activity);
        if (userInfo != null) {
            String loginNameStr = userInfo.getLoginName();
            if (loginNameStr != null && !loginNameStr.isEmpty()) {
                successCallback.call(true);
                return;
            }
        }
        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override
            public void call() {
                String url = NetPathManager.PATH_GET_RANDOM_USER;
                HashMap<String, String> params = new HashMap<>();
                // A null or empty deviceId is replaced with the id from HttpUtil.generatePhoneId,
                // so the query always carries a deviceId.
                String udidStr = TextUtils.isEmpty(deviceId) ? HttpUtil.generatePhoneId(activity) : deviceId;
                params.put("deviceId", udidStr);
                // Appending "" turns the values into strings; a null gIndex is sent as the text
                // "null".
                params.put("sourcePlatFrom", CgAntiAddiction.getInstance().getSourcePlatFrom() + "");
                String gIndex = CgAntiAddiction.getInstance().getSourceGindex();
                params.put("sourceGindex", gIndex + "");
                // The anonymous TypeToken subclass keeps the full generic type
                // BaseResult<LoginResult>, so the response is parsed into typed data rather than
                // raw maps.
                HttpUtil.get(url, HttpUtil.formatQueryData(params), new TypeToken<BaseResult<LoginResult>>() {
                }.getType(), new NetCallback<BaseResult<LoginResult>>() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onError(Exception e) {
                        // Any transport error reports false and leaves the cache untouched.
                        successCallback.call(false);
                    }

                    @Override
                    public void onNext(BaseResult<LoginResult> loginBaseResult) {
                        // A null body, isOk() false and null data each report false; only the last
                        // branch stores anything.
                        if (loginBaseResult == null) {
                            successCallback.call(false);
                            return;
                        }
                        final boolean ok = loginBaseResult.isOk();
                        if (!ok) {
                            successCallback.call(false);
                            return;
                        }
                        LoginResult loginResult = loginBaseResult.getData();
                        if (loginResult != null) {
                            // The whole LoginResult is stored as JSON, replacing the cached user.
                            // If it has a login name, later calls to either random-user method
                            // return true straight from the cache.
                            String json = CgGsonUtil.toJson(loginResult);
                            SharePreferenceUtil.INSTANCE.updateUserInfo(activity, json);
                            successCallback.call(true);
                        } else {
                            successCallback.call(false);
                        }
                    }

                });
            }
        });
    }

    /**
     * 获取随机用户信息
     *
     * @param deviceId:设备Id
     */
    public static void getRandomUser(final Activity activity, final String deviceId, final Func1<Boolean> successCallback) {
        if (activity == null) {
            return;
        }
        // The "login_page" report is sent before the cache check, so it fires even when the cached
        // user short-circuits the request.
        DataReportManager.INSTANCE.reportData(activity, "login_page");
        final LoginResult userInfo = SharePreferenceUtil.INSTANCE.getUserInfo(activity);
        if (userInfo != null) {
            String loginNameStr = userInfo.getLoginName();
            if (loginNameStr != null && !loginNameStr.isEmpty()) {
                successCallback.call(true);
                return;
            }
        }
        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override
            public void call() {
                // The dialog is built inside the UI-thread block, so it is created on the thread
                // that later shows it.
                final ProgressBarDialog dialog = new ProgressBarDialog(activity);
                String url = NetPathManager.PATH_GET_RANDOM_USER;
                HashMap<String, String> params = new HashMap<>();
                String udidStr = TextUtils.isEmpty(deviceId) ? HttpUtil.generatePhoneId(activity) : deviceId;
                params.put("deviceId", udidStr);
                params.put("sourcePlatFrom", CgAntiAddiction.getInstance().getSourcePlatFrom() + "");
                String gIndex = CgAntiAddiction.getInstance().getSourceGindex();
                params.put("sourceGindex", gIndex + "");
                final String query = HttpUtil.formatQueryData(params);
                // A one-element array serves as a mutable flag, because the anonymous classes can
                // only capture final locals. Either network callback sets it, and the task 600 ms
                // later only shows the progress when it is still false. For example, a reply at
                // 200 ms sets the flag and no dialog appears. A reply at 1 s finds the dialog
                // already shown at 600 ms and dismisses it.
                final boolean[] tag = {false};
                ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                    @Override
                    public void call() {
                        if (!tag[0]) {
                            dialog.showProgress();
                        }
                    }
                }, 600);
                // The query string built above is sent once; there is no retry on failure.
                HttpUtil.get(url, query, new TypeToken<BaseResult<LoginResult>>() {
                }.getType(), new NetCallback<BaseResult<LoginResult>>() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onError(Exception e) {
                        // The flag is set before dismissing, so a show still pending is
                        // suppressed. A transport error reports "getuser_error" but shows no
                        // toast, unlike the failures in onNext.
                        tag[0] = true;
                        dialog.dismissProgress();
                        DataReportManager.INSTANCE.reportData(activity, "getuser_error");
                        successCallback.call(false);
                    }

                    @Override
                    public void onNext(BaseResult<LoginResult> loginBaseResult) {
                        // Setting the flag first covers every branch below, including the early
                        // returns.
                        tag[0] = true;
                        if (loginBaseResult == null) {
                            DataReportManager.INSTANCE.reportData(activity, "getuser_error");
                            ToastUtil.toast(activity, "注册失败");
                            dialog.dismissProgress();
                            successCallback.call(false);
                            return;
                        }
                        final boolean ok = loginBaseResult.isOk();
                        if (!ok) {
                            DataReportManager.INSTANCE.reportData(activity, "getuser_error");
                            ToastUtil.toast(activity, "注册失败");
                            dialog.dismissProgress();
                            successCallback.call(false);
                            return;
                        }
                        LoginResult loginResult = loginBaseResult.getData();
                        if (loginResult != null) {
                            String json = CgGsonUtil.toJson(loginResult);
                            SharePreferenceUtil.INSTANCE.updateUserInfo(activity, json);
                            // On success the user is cached, then true is reported, and the dialog
                            // is closed after the if/else.
                            successCallback.call(true);
                        } else {
                            DataReportManager.INSTANCE.reportData(activity, "getuser_error");
                            ToastUtil.toast(activity, "注册失败");
                            dialog.dismissProgress();
                            successCallback.call(false);
                        }
                        // Both the success branch and the null-data branch reach this dismissal
                        // after their callback has run.
                        dialog.dismissProgress();
                    }

                });
            }
        });
    }


    /**
     * 登陆
     *
     * @param activity:activity
     * @param id:        账号
     * @param password:        密码
     */
    public static void login(final Activity activity, final String id, final String password, final Func1<Boolean> successCallback) {
        // Unlike the random-user methods, a null activity answers false here.
        if (activity == null) {
            successCallback.call(false);
            return;
        }
        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override
            public void call() {
                final ProgressBarDialog dialog = new ProgressBarDialog(activity);
                //等待 600 毫秒仍未返回才展示
                final boolean[] tag = {false};
                ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                    @Override
                    public void call() {
                        if (!tag[0]) {
                            dialog.showProgress();
                        }
                    }
                }, 600);

                String url = NetPathManager.PATH_LOGIN;

                // The body is a JSON object with the two fields loginName and loginPassword, sent
                // as a string through HttpUtil.post.
                JsonObject object = new JsonObject();
                object.addProperty("loginName", id);
                object.addProperty("loginPassword", password);

                HttpUtil.post(url, object.toString(), new TypeToken<BaseResult<LoginResult>>() {
                }.getType(), new NetCallback<BaseResult<LoginResult>>() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onError(Exception e) {
                        tag[0] = true;
                        dialog.dismissProgress();
                        // The error path splits on HttpUtil.checkNetStatus(). With a network it
                        // toasts and reports false. Without one, successCallback is not called at
                        // all. Instead the progress is reopened and a chain of delayed tasks runs:
                        // at 60 s the dialog closes and a toast appears, at 62 s a
                        // WhiteScreenDialog opens, and at 64 s it closes and continuePlay resumes
                        // the game.
                        boolean status = HttpUtil.checkNetStatus();
                        if (!status) {
                            //没有网络时，60s 后提示失败并继续游戏
                            ToastUtil.toast(activity, "网络异常, 60s后重试");
                            dialog.showProgress();
                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                @Override
                                public void call() {
                                    dialog.dismissProgress();
                                    ToastUtil.toast(activity, "网络异常,重试失败");
                                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                        @Override
                                        public void call() {
                                            // This local shadows the outer progress dialog, so the
                                            // dismissProgress two seconds later closes the
                                            // WhiteScreenDialog.
                                            final WhiteScreenDialog dialog = new WhiteScreenDialog(activity);
                                            dialog.showProgress();
                                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                                @Override
                                                public void call() {
                                                    dialog.dismissProgress();
                                                    CgAntiAddiction.getInstance().getCallback().continuePlay();
                                                }
                                            }, 2 * 1000);
                                        }
                                    }, 2 * 1000);
                                }
                            }, 60 * 1000);
                        } else {
                            ToastUtil.toast(activity, "登录失败");
                            successCallback.call(false);
                        }
                    }

                    @Override
                    public void onNext(BaseResult<LoginResult> loginBaseResult) {
                        // The flag is set before any branch, so the delayed progress never appears
                        // once a reply has arrived.
                        tag[0] = true;
                        if (loginBaseResult == null) {
                            ToastUtil.toast(activity, "登录失败");
                            dialog.dismissProgress();
                            successCallback.call(false);
                            return;
                        }
                        final boolean ok = loginBaseResult.isOk();
                        if (!ok) {
                            ToastUtil.toast(activity, "登录失败");
                            dialog.dismissProgress();
                            successCallback.call(false);
                            return;
                        }
                        LoginResult loginResult = loginBaseResult.getData();
                        if (loginResult != null) {
                            // The page callback is optional and is notified only when one is
                            // registered.
                            if (CgAntiAddiction.getInstance().getPageCallback() != null) {
                                CgAntiAddiction.getInstance().getPageCallback().currentPage("7", "-1");
                            }
                            // The login time uses elapsedRealtime, the milliseconds since boot,
                            // which resets after a reboot. Failures while serializing or storing
                            // are printed and swallowed, so the age checks below still run.
                            try {
                                loginResult.setTime(SystemClock.elapsedRealtime());
                                loginResult.setLoginPassword(password);
                                String json = CgGsonUtil.toJson(loginResult);
                                SharePreferenceUtil.INSTANCE.updateUserInfo(activity, json);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            int age = loginResult.getAge();
                            // The age check applies only when isNeedAntiAddiction() is true;
                            // otherwise play continues at once. The first test excludes 0, so an
                            // age of 0 opens the real-name dialog even though it is below
                            // LimitAge. Any other age below LimitAge, negatives included, opens
                            // the play-limit dialog, and the rest continue play. On success the
                            // outcome goes through these dialogs or continuePlay, not through
                            // successCallback.
                            if (CgAntiAddiction.getInstance().isNeedAntiAddiction()) {
                                //已经注册的用户
                                if ((age < ActivityManager.LimitAge) && (age != 0)) {
                                    //未满18岁
                                    new PlayLimitTipDialog(activity).build().show();
                                } else if (age == 0) {
                                    //未提供真实信息
                                    new RealNameTipDialog(activity, true).build().show();
                                } else {
                                    CgAntiAddiction.getInstance().getCallback().continuePlay();
                                }
                            } else {
                                CgAntiAddiction.getInstance().getCallback().continuePlay();
                            }
                            // "login_success" is reported after routing, whichever dialog or
                            // continuePlay was chosen.
                            DataReportManager.INSTANCE.reportData(activity, "login_success");
                        } else {
                            // A reply that is ok but has null data is treated as a failed login.
                            dialog.dismissProgress();
                            ToastUtil.toast(activity, "登录失败");
                            successCallback.call(false);
                        }
                        // This final dismissal runs after both the success branch and the
                        // null-data branch.
                        dialog.dismissProgress();
                    }

                });
            }
        });
    }

    /**
     * 游戏启动 时  自动登录
     *
     * @param activity:activity
     * @param id:        账号
     * @param password:        密码
     */
    public static void launchLogin(final Activity activity, final String id, final String password,
                                   final Func1<Boolean> successCallback) {
        // A null activity answers false at once, as in login.
        if (activity == null) {
            successCallback.call(false);
            return;
        }
        // The silent launch variant shows no dialog, toast or report and does no age routing; it
        // only caches the user and signals the result.
        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override
            public void call() {

                String url = NetPathManager.PATH_LOGIN;

                JsonObject object = new JsonObject();
                object.addProperty("loginName", id);
                object.addProperty("loginPassword", password);

                HttpUtil.post(url, object.toString(), new TypeToken<BaseResult<LoginResult>>() {
                }.getType(), new NetCallback<BaseResult<LoginResult>>() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onError(Exception e) {
                        // Every transport error, including no network, just reports false, with no
                        // retry or delayed continuePlay.
                        successCallback.call(false);
                    }

                    @Override
                    public void onNext(BaseResult<LoginResult> loginBaseResult) {
                        if (loginBaseResult == null) {
                            successCallback.call(false);
                            return;
                        }
                        final boolean ok = loginBaseResult.isOk();
                        if (!ok) {
                            successCallback.call(false);
                            return;
                        }
                        LoginResult loginResult = loginBaseResult.getData();
                        if (loginResult != null) {
                            if (CgAntiAddiction.getInstance().getPageCallback() != null) {
                                CgAntiAddiction.getInstance().getPageCallback().currentPage("7", "-1");
                            }
                            // When caching fails the exception is printed and true is still
                            // reported. So a launch login counts as successful whenever the server
                            // returned data.
                            try {
                                loginResult.setTime(SystemClock.elapsedRealtime());
                                loginResult.setLoginPassword(password);
                                String json = CgGsonUtil.toJson(loginResult);
                                SharePreferenceUtil.INSTANCE.updateUserInfo(activity, json);
                                successCallback.call(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                successCallback.call(true);
                            }
                        } else {
                            // A reply that is ok but has null data reports false and caches
                            // nothing.
                            successCallback.call(false);
                        }
                    }

                });
            }
        });
    }
}
