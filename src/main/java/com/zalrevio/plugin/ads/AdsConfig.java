/*
 * Holds the splash ad settings: display duration, whether the countdown and skip text appear, a
 * date window, a params string and three colour strings. Getters fill in defaults, with 3000 ms
 * when the duration is not positive and fixed colours when a colour is empty. asInterval checks
 * the current time against the date window. The object is Parcelable so it can travel in an
 * Intent, and it writes and reads its fields in one fixed order.
 */
package com.zalrevio.plugin.ads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AdsConfig implements Parcelable {
    /**
     * Stored raw, so a zero or negative value survives parcelling and the default is applied only
     * in getDuration.
     */
    private int duration;
    private boolean showDuration;//是否显示倒计时
    private boolean skippable;

    private String showDate;
    private String endDate;
    private String params;
    private String skipBtnBgColor;
    private String skipTextColor;
    private String countDownTextColor;


    public int getDuration() {
        // A value of 0 or -500 yields 3000 ms.
        return duration <= 0 ? 3000 : duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isShowDuration() {
        return showDuration;
    }

    public void setShowDuration(boolean showDuration) {
        this.showDuration = showDuration;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public String getShowDate() {
        return showDate;
    }

    public void setShowDate(String showDate) {
        this.showDate = showDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getSkipBtnBgColor() {
        // The default is black at about half opacity, in #AARRGGBB form, which Color.parseColor
        // accepts.
        return TextUtils.isEmpty(skipBtnBgColor) ? "#7f000000" : skipBtnBgColor;
    }

    public void setSkipBtnBgColor(String skipBtnBgColor) {
        this.skipBtnBgColor = skipBtnBgColor;
    }

    public String getSkipTextColor() {
        return TextUtils.isEmpty(skipTextColor) ? "#ffffff" : skipTextColor;
    }

    public void setSkipTextColor(String skipTextColor) {
        this.skipTextColor = skipTextColor;
    }

    public String getCountDownTextColor() {
        return TextUtils.isEmpty(countDownTextColor) ? "#ffffff" : countDownTextColor;
    }

    public void setCountDownTextColor(String countDownTextColor) {
        this.countDownTextColor = countDownTextColor;
    }

    public boolean asInterval() {
        // Dates are parsed as midnight in the device's default time zone; the locale does not
        // change that.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // A null or unparsable date throws inside this block, which falls through to return true
        // and treats the window as open.
        try {
            long currentTime = System.currentTimeMillis();
            long startTime = sdf.parse(showDate).getTime();
            long endTime = sdf.parse(endDate).getTime();
            // The start is inclusive and the end exclusive: with endDate one day after showDate,
            // the ad shows only on showDate's day.
            return currentTime >= startTime && currentTime < endTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as bytes 1 or 0, and the order here must match the reads in the
        // Parcel constructor field for field.
        dest.writeInt(this.duration);
        dest.writeByte(this.showDuration ? (byte) 1 : (byte) 0);
        dest.writeByte(this.skippable ? (byte) 1 : (byte) 0);
        dest.writeString(this.showDate);
        dest.writeString(this.endDate);
        dest.writeString(this.params);
        dest.writeString(this.skipBtnBgColor);
        dest.writeString(this.skipTextColor);
        dest.writeString(this.countDownTextColor);
    }

    public AdsConfig() {
    }

    /**
     * Reads in the same order as writeToParcel, so adding or moving a field needs the same change
     * in both places.
     */
    protected AdsConfig(Parcel in) {
        this.duration = in.readInt();
        this.showDuration = in.readByte() != 0;
        this.skippable = in.readByte() != 0;
        this.showDate = in.readString();
        this.endDate = in.readString();
        this.params = in.readString();
        this.skipBtnBgColor = in.readString();
        this.skipTextColor = in.readString();
        this.countDownTextColor = in.readString();
    }

    /**
     * Parcelable needs this creator so getParcelableExtra in AdsActivity can rebuild the config
     * from the Intent.
     */
    public static final Creator<AdsConfig> CREATOR = new Creator<AdsConfig>() {
        @Override
        public AdsConfig createFromParcel(Parcel source) {
            return new AdsConfig(source);
        }

        @Override
        public AdsConfig[] newArray(int size) {
            return new AdsConfig[size];
        }
    };
}
