/*
 * Screen shown to a player who already has a stored login. A privacy consent checkbox gates the
 * enter button, and the screen also offers switch-account and age-limit tip buttons. On entry it
 * chooses between continuing play and a play-limit dialog. The stored LoginResult is read once in
 * onCreate and captured by the click handlers, so later changes to the stored user are not seen
 * here. The screen registers itself with ActivityManager, whose isOnlyOneActivity drives the
 * back-button handling.
 */
package com.velnelia.opalyer.antiaddictionkit.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.BaseActivity;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.AgeLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.SecretTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.WhiteScreenDialog;
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;

public class AntiAddictionHadLoginActivity extends BaseActivity {

    /**
     * Click times use SystemClock.elapsedRealtime, which is not affected by wall-clock changes, so
     * a user changing the device time does not shift the debounce windows.
     */
    private long lastEntryClick = 0;
    private long lastClick = 0;
    private ProgressBarDialog progressBarDialog;
    private long lastBack = 0;

    @Override
    public void onBackPressed() {
        // When this is the only kit activity, back must be pressed twice within 2000 ms to leave,
        // and leaving also reports exit to the game. Presses at 0 ms and 1500 ms exit. Presses at
        // 0 ms and 2500 ms only show the toast twice, because lastBack is updated on every press.
        if (ActivityManager.INSTANCE.isOnlyOneActivity()) {
            if (SystemClock.elapsedRealtime() - lastBack < 2000) {
                super.onBackPressed();
                CgAntiAddiction.getInstance().getCallback().exit();
            } else {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            }
            lastBack = SystemClock.elapsedRealtime();
        } else {
            // With other kit activities underneath, back only closes this one and removes it from
            // ActivityManager.
            super.onBackPressed();
            ActivityManager.INSTANCE.remove(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anti_addiction_had_login);
        ActivityManager.INSTANCE.add(this);
        DateUtil.INSTANCE.getServiceDate();
        progressBarDialog = new ProgressBarDialog(this);
        TextView tvSecret = findViewById(R.id.tv_secret);
        CheckBox checkBox = findViewById(R.id.checkbox);
        TextView tvEntry = findViewById(R.id.tv_entry);
        // Entry is enabled only while the consent box is checked. The listener does not fire for
        // the starting state.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tvEntry.setEnabled(true);
                } else {
                    tvEntry.setEnabled(false);
                }
            }
        });
        SpannableString spannableString = new SpannableString("我已阅读并同意《隐私政策》");
        // Offsets 7 to 13 cover the bracketed policy title at the end of the 13-character text, so
        // only that part can be clicked. The movement method set below is what lets the span
        // receive taps.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                new SecretTipDialog(AntiAddictionHadLoginActivity.this).build().show();//必须自己指定单击事件内容
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.blue));
                ds.setUnderlineText(false); //去除超链接的下划线
            }
        }, 7, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tvSecret.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击事件
        tvSecret.setText(spannableString);
        tvSecret.setHighlightColor(Color.TRANSPARENT);//去除点击后的背景
        // May be null when nothing is stored. In that case the entry button leads nowhere and no
        // user name is shown.
        final LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(this);
        // -1 is the unset value, which keeps the layout's own background image.
        if (CgAntiAddiction.getInstance().getHadLoginBgImgId() != -1) {
            ImageView imgBg = findViewById(R.id.img_bg);
            imgBg.setImageResource(CgAntiAddiction.getInstance().getHadLoginBgImgId());
        }
        findViewById(R.id.img_tips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AgeLimitTipDialog(AntiAddictionHadLoginActivity.this).build().show();
            }
        });
        findViewById(R.id.tv_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 1000 ms of the last accepted tap are ignored, so a double tap does
                // not start two login screens.
                if ((SystemClock.elapsedRealtime() - lastClick) < 1000) {
                    return;
                }
                lastClick = SystemClock.elapsedRealtime();
                Intent intent;
                if (CgAntiAddiction.getInstance().getScreenOrientation() == 1) {
                    intent = new Intent(AntiAddictionHadLoginActivity.this, PortraitLoginActivity.class);
                } else {
                    intent = new Intent(AntiAddictionHadLoginActivity.this, LandLoginActivity.class);
                }
                if (CgAntiAddiction.getInstance().getPageCallback() != null) {
                    CgAntiAddiction.getInstance().getPageCallback().currentPage("8","1");
                }
                AntiAddictionHadLoginActivity.this.startActivity(intent);
            }
        });
        tvEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 3000 ms debounce. lastEntryClick is set only after this check passes, so ignored
                // taps do not extend the window and the page event below fires once per accepted
                // tap.
                if ((SystemClock.elapsedRealtime() - lastEntryClick) < 3000) {
                    return;
                }
                if (CgAntiAddiction.getInstance().getPageCallback() != null) {
                    CgAntiAddiction.getInstance().getPageCallback().currentPage("7","-1");
                }
                lastEntryClick = SystemClock.elapsedRealtime();
                // Offline, the tap leads to 60 s of progress, a 2 s pause, a 2 s white screen and
                // then the same age check as the online branch, about 64 s in all.
                boolean ok = HttpUtil.checkNetStatus();
                if (!ok) {
                    Toast.makeText(AntiAddictionHadLoginActivity.this, "网络异常, 60s后重试", Toast.LENGTH_SHORT).show();
                    progressBarDialog.showProgress();
                    // First stage: 60 s after the failure toast, the progress closes and a second
                    // toast reports that the retry failed. No new network check is made.
                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                        @Override
                        public void call() {
                            progressBarDialog.dismissProgress();
                            Toast.makeText(AntiAddictionHadLoginActivity.this, "网络异常,重试失败", Toast.LENGTH_SHORT).show();
                            // Second stage: 2 s after the retry-failed toast, a white screen
                            // dialog appears and schedules the final stage.
                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                @Override
                                public void call() {
                                    final WhiteScreenDialog whiteScreenDialog = new WhiteScreenDialog(AntiAddictionHadLoginActivity.this);
                                    whiteScreenDialog.showProgress();
                                    // Third stage: 2 s after that, the white screen closes and
                                    // the same age decision as the online path runs.
                                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                        @Override
                                        public void call() {
                                            whiteScreenDialog.dismissProgress();
                                            if (loginResult != null) {
                                                if (loginResult.getAge() < ActivityManager.LimitAge) {
                                                    new PlayLimitTipDialog(AntiAddictionHadLoginActivity.this)
                                                            .build()
                                                            .show();
                                                } else {
                                                    CgAntiAddiction.getInstance().getCallback().continuePlay();
                                                }
                                            }
                                        }
                                    }, 2000);
                                }
                            }, 2000);
                        }
                    }, 60 * 1000);
                } else {
                    if (loginResult != null) {
                        // The test is strictly less than, so an age equal to
                        // ActivityManager.LimitAge continues play, while younger players get the
                        // play-limit dialog.
                        if (loginResult.getAge() < ActivityManager.LimitAge) {
                            new PlayLimitTipDialog(AntiAddictionHadLoginActivity.this)
                                    .build()
                                    .show();
                        } else {
                            CgAntiAddiction.getInstance().getCallback().continuePlay();
                        }
                    }
                }
            }
        });
        if (loginResult != null) {
            TextView tvCurrentUser = findViewById(R.id.tv_current_user);
            tvCurrentUser.setText("当前用户: " + loginResult.getLoginName());
        }
    }

}
