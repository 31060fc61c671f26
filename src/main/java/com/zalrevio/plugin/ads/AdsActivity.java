/*
 * Shows a full-screen splash ad image with a countdown or skip label, then moves on. The static
 * start reads the stored JSON config and launches only when the current date is inside its window.
 * onCreate decodes the image file and starts a one-second timer capped at the configured duration,
 * updating the label on each tick. When the timer completes, or the image or skip view is clicked,
 * launchGuide either just finishes or opens the guide first. The subscription field is shared by
 * the timer, the click handler and onDestroy so the timer can be stopped.
 */
package com.zalrevio.plugin.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.annotation.BindLayout;
import com.zalrevio.annotation.BindView;
import com.zalrevio.annotation.OnClick;
import com.zalrevio.bindview.ViewInjector;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.SystemHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

@BindLayout("activity_ads")
public class AdsActivity extends Activity {
    @BindView("image")
    ImageView mImageView;
    @BindView("skip")
    TextView mSkip;

    private static final String ADS_CONFIG = "ads_config";
    private static final String ADS_IMAGE = "ads_image";
    private static final String ONLY_OPEN = "only_open";
    /**
     * Set in onSubscribe; disposed on click and in onDestroy, so onComplete cannot call
     * launchGuide after the screen has been left.
     */
    private Disposable subscribe;
    private AdsConfig config;

    /**
     * Returns false without launching when no config is stored or parsed, or when today is outside
     * its date window. Because asInterval returns true when a date fails to parse, a config
     * without dates still launches.
     */
    public static boolean start(Context context, boolean onlyOpen) {
        AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);
        String jsonStr = prefs.getAdsConfig();
        AdsConfig config = GsonInit.fromJson(jsonStr, AdsConfig.class);
        if (config == null || !config.asInterval()) {
            return false;
        }
        AdsActivity.start(context, config, prefs.getAdsPath(), onlyOpen);
        return true;
    }

    public static void start(Context context, AdsConfig config, String imagePath, boolean onlyOpen) {
        Intent intent = new Intent(context, AdsActivity.class);
        intent.putExtra(ADS_CONFIG, config);
        intent.putExtra(ADS_IMAGE, imagePath);
        intent.putExtra(ONLY_OPEN, onlyOpen);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero for both animations removes the transition, so the ad appears without sliding in.
        overridePendingTransition(0, 0);
        // Must run before the fields below are used, since it fills mImageView and mSkip.
        ViewInjector.inject(this);
        String imgUrl = getIntent().getStringExtra(ADS_IMAGE);
        config = getIntent().getParcelableExtra(ADS_CONFIG);
        mImageView.setImageBitmap(BitmapFactory.decodeFile(imgUrl));
        // The getter supplies a semi-transparent black default when no colour is configured.
        mSkip.setBackgroundColor(Color.parseColor(config.getSkipBtnBgColor()));
        // Emits 0 at once and then 1, 2 and so on once a second until duration ms have passed,
        // then completes. With the default 3000 ms, ticks come at about 0, 1 and 2 seconds before
        // completion.
        Observable.interval(0, 1000, TimeUnit.MILLISECONDS).take(config.getDuration(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {


            @Override
            public void onSubscribe(Disposable d) {
                subscribe = d;

            }

            @Override
            public void onNext(Long value) {
                SpannableStringBuilder text = new SpannableStringBuilder();
                if (config.isSkippable()) {
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("跳过");
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor(config.getSkipTextColor())), 0, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    text.append(spannableStringBuilder);
                }
                if (config.isShowDuration()) {
                    // Remaining seconds come from integer division: with a duration of 3000, value
                    // 0 shows 3 and value 2 shows 1.
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder((config.getDuration() / 1000 - value) + "");
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor(config.getCountDownTextColor())), 0, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    text.append(spannableStringBuilder);
                }
                // Visibility is only set when at least one part is enabled, so with both disabled
                // the label is left as the layout defines it.
                if (!TextUtils.isEmpty(text)) {
                    mSkip.setVisibility(View.VISIBLE);
                    mSkip.setText(text);
                }
            }

            @Override
            public void onError(Throwable e) {
                // An error is only logged, so launchGuide is not called and the screen stays open.
                Timber.e(e);
            }

            @Override
            public void onComplete() {
                launchGuide();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscribe != null) {
            subscribe.dispose();
        }
    }

    @Override
    public void onBackPressed() {

    }

    @OnClick({"image", "skip"})
    public void onClick(String id) {
        // Each view posts its own event code with the config's params string before leaving.
        switch (id) {
            case "image":
                CoreEvent.post(102, config.getParams());
                break;
            case "skip":
                CoreEvent.post(103, config.getParams());
                break;
        }
        // Disposing first keeps onComplete from calling launchGuide a second time.
        if (subscribe != null) {
            subscribe.dispose();
        }
        launchGuide();
    }

    public void launchGuide() {
        // When onlyOpen is true the activity just finishes and returns to whatever started it,
        // without opening the guide.
        boolean onlyOpen = getIntent().getBooleanExtra(ONLY_OPEN, false);
        if (onlyOpen) {
            finish();
            return;
        }
        // If the guide activity is not present, this screen still finishes.
        SystemHelper.launchGuide(this);
        finish();
    }
}
