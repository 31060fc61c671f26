/*
 * Holds the options for opening a web page (address, share content, navigation bar, refresh
 * control, colours and flags) and carries them between Android components as a Parcelable. The
 * nested Share, Refresh and NavBar types are optional parts that WebConfig writes into and reads
 * from the same parcel as nested Parcelables, so each type's writeToParcel and Parcel constructor
 * must handle the same fields in the same order. Colour and size getters return a fallback when
 * the stored value is empty or zero, while the raw value is what gets parcelled. vaild() checks
 * the address and share data and returns an error text, or null when the config can be used.
 */
package com.zalrevio.library_webview.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 网页打开时配置
 */
public class WebConfig implements Parcelable {

    /**
     * 可以打开 assets目录下的htm5文件, 'file:///android_asset/示例.html'
     * <p>
     * 可以打开 http(s)协议网页
     */
    private String url;
    /**
     * 分享内容配置
     */
    private Share share;

    /**
     * 导航栏
     */
    private NavBar navBar;
    /**
     * 右上角显示刷新
     * <p>false为不显示，true为show</p>
     */
    private boolean isShowRefresh;
    /**
     * 注册监听,JS的window对象的方法名字
     */
    private String bindCallMethod;
    /**
     * 自定义刷新类型
     */
    private Refresh refresh;
    /**
     * 显示右下角的返回键
     */
    private boolean showFloatReturn;
    /**
     * 右下角返回键的颜色
     * <p>
     * 可传值，不传取默认值黑色 #000000
     */
    private String floatReturnColor = "#000000";

    /**
     * 打开网页时清除cookie
     */
    private boolean clearCookie = true;

    /**
     * 隐藏网页进度条
     */
    private boolean progressHide = false;

    /**
     * 网页进度条颜色，默认 '#1CBD27'
     */
    private String progressColor = "#1CBD27";

    /**
     * 强制横屏
     */
    private boolean forceLandSpace;

    /**
     * 添加图片保存长按监听
     */
    private boolean addImageLongPress;

    /**
     * 展示页面加载失败的view
     */
    private boolean showLoadFailView;

    /**
     * Starts from the field defaults: cookies cleared, progress bar shown in its default colour,
     * all other flags false and the nested parts null.
     */
    public WebConfig() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side only shifts every later read and corrupts the result.
     */
    protected WebConfig(Parcel in) {
        url = in.readString();
        share = in.readParcelable(Share.class.getClassLoader());
        navBar = in.readParcelable(NavBar.class.getClassLoader());
        // Booleans travel as one byte each; any non-zero byte reads back as true.
        isShowRefresh = in.readByte() != 0;
        bindCallMethod = in.readString();
        refresh = in.readParcelable(Refresh.class.getClassLoader());
        showFloatReturn = in.readByte() != 0;
        floatReturnColor = in.readString();
        clearCookie = in.readByte() != 0;
        progressHide = in.readByte() != 0;
        progressColor = in.readString();
        forceLandSpace = in.readByte() != 0;
        addImageLongPress = in.readByte() != 0;
        showLoadFailView = in.readByte() != 0;
    }

    /**
     * Used by the platform to rebuild a WebConfig from a parcel, for example when it is passed
     * through an Intent extra.
     */
    public static final Creator<WebConfig> CREATOR = new Creator<WebConfig>() {
        @Override
        public WebConfig createFromParcel(Parcel in) {
            return new WebConfig(in);
        }

        @Override
        public WebConfig[] newArray(int size) {
            return new WebConfig[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Share getShare() {
        return share;
    }

    public void setShare(Share share) {
        this.share = share;
    }

    public NavBar getNavBar() {
        return navBar;
    }

    public void setNavBar(NavBar navBar) {
        this.navBar = navBar;
    }

    public boolean isShowRefresh() {
        return isShowRefresh;
    }

    public void setShowRefresh(boolean showRefresh) {
        isShowRefresh = showRefresh;
    }

    public String getBindCallMethod() {
        return bindCallMethod;
    }

    public void setBindCallMethod(String bindCallMethod) {
        this.bindCallMethod = bindCallMethod;
    }

    public Refresh getRefresh() {
        return refresh;
    }

    public void setRefresh(Refresh refresh) {
        this.refresh = refresh;
    }

    public boolean isShowFloatReturn() {
        return showFloatReturn;
    }

    public void setShowFloatReturn(boolean showFloatReturn) {
        this.showFloatReturn = showFloatReturn;
    }

    /**
     * Falls back to black when the stored colour is null or "", e.g. after
     * setFloatReturnColor(""), so callers always get a usable colour string.
     */
    public String getFloatReturnColor() {
        return TextUtils.isEmpty(floatReturnColor) ? "#000000" : floatReturnColor;
    }

    public void setFloatReturnColor(String floatReturnColor) {
        this.floatReturnColor = floatReturnColor;
    }

    public boolean isClearCookie() {
        return clearCookie;
    }

    public void setClearCookie(boolean clearCookie) {
        this.clearCookie = clearCookie;
    }

    public boolean isProgressHide() {
        return progressHide;
    }

    public void setProgressHide(boolean progressHide) {
        this.progressHide = progressHide;
    }

    /**
     * Same fallback rule as the float-return colour: null or "" yields the default progress
     * colour.
     */
    public String getProgressColor() {
        return TextUtils.isEmpty(progressColor) ? "#1CBD27" : progressColor;
    }

    public void setProgressColor(String progressColor) {
        this.progressColor = progressColor;
    }

    public boolean isForceLandSpace() {
        return forceLandSpace;
    }

    public void setForceLandSpace(boolean forceLandSpace) {
        this.forceLandSpace = forceLandSpace;
    }

    public boolean isAddImageLongPress() {
        return addImageLongPress;
    }

    public void setAddImageLongPress(boolean addImageLongPress) {
        this.addImageLongPress = addImageLongPress;
    }

    public boolean isShowLoadFailView() {
        return showLoadFailView;
    }

    public void setShowLoadFailView(boolean showLoadFailView) {
        this.showLoadFailView = showLoadFailView;
    }

    /**
     * Nested parts may be null; writeParcelable records null so the matching readParcelable
     * returns null again.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeParcelable(share, flags);
        dest.writeParcelable(navBar, flags);
        dest.writeByte((byte) (isShowRefresh ? 1 : 0));
        dest.writeString(bindCallMethod);
        dest.writeParcelable(refresh, flags);
        dest.writeByte((byte) (showFloatReturn ? 1 : 0));
        // The raw field is written, not the getter's fallback, so an empty colour stays empty
        // after a round trip and still resolves to the default on read.
        dest.writeString(floatReturnColor);
        dest.writeByte((byte) (clearCookie ? 1 : 0));
        dest.writeByte((byte) (progressHide ? 1 : 0));
        dest.writeString(progressColor);
        dest.writeByte((byte) (forceLandSpace ? 1 : 0));
        dest.writeByte((byte) (addImageLongPress ? 1 : 0));
        dest.writeByte((byte) (showLoadFailView ? 1 : 0));
    }

    /**
     * No file descriptors are carried, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns null when the config is acceptable, otherwise a short error message for the first
     * rule that fails; the address is checked before any share data.
     */
    public String vaild() {
        if (TextUtils.isEmpty(this.url)
                || !(this.url.startsWith("http") || this.url.startsWith("file"))) {
            return "打开网页地址不合法";
        }

        // Share is optional; with no Share only the page address is validated.
        if (share != null) {
            String shareUrl = share.getWebpageUrl();
            // The share link must start with "http", so a local "file" address is accepted for the
            // page but rejected as a share link.
            if (TextUtils.isEmpty(shareUrl) || !shareUrl.startsWith("http")) {
                return "网页或分享链接地址不合法";
            }

            String title = share.getTitle();
            if (TextUtils.isEmpty(title)) {
                return "分享标题不能为空";
            }

        }
        // Null means valid; callers treat any non-null result as the reason to refuse opening the
        // page.
        return null;
    }


    /**
     * Content offered when the page is shared; when present, vaild() requires a non-empty title
     * and an http(s) link.
     */
    public static class Share implements Parcelable {
        /**
         * 标题
         */
        private String title;

        /**
         * 分享链接，一般为网页地址
         */
        private String webpageUrl;
        /**
         * 描述
         */
        private String description;
        /**
         * 缩略图二进制base64处理过的形式字符串
         */
        private String thumbData;

        /**
         * Parcelled as a list of Integers; its meaning is not used anywhere in this class.
         */
        private List<Integer> sortOrder;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getWebpageUrl() {
            return webpageUrl;
        }

        public void setWebpageUrl(String webpageUrl) {
            this.webpageUrl = webpageUrl;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getThumbData() {
            return thumbData;
        }

        public void setThumbData(String thumbData) {
            this.thumbData = thumbData;
        }

        public List<Integer> getSortOrder() {
            return sortOrder;
        }

        public void setSortOrder(List<Integer> sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must mirror the Share(Parcel) constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.webpageUrl);
            dest.writeString(this.description);
            dest.writeString(this.thumbData);
            // writeList stores the element count, then the Integer values, and readList in the
            // constructor restores them.
            dest.writeList(this.sortOrder);
        }

        public Share() {
        }

        /**
         * Reads the four strings in write order, then the list.
         */
        protected Share(Parcel in) {
            this.title = in.readString();
            this.webpageUrl = in.readString();
            this.description = in.readString();
            this.thumbData = in.readString();
            // The list is created before readList fills it, so a deserialized Share always holds a
            // list object rather than null.
            this.sortOrder = new ArrayList<Integer>();
            in.readList(this.sortOrder, Integer.class.getClassLoader());
        }

        public static final Parcelable.Creator<Share> CREATOR = new Parcelable.Creator<Share>() {
            @Override
            public Share createFromParcel(Parcel source) {
                return new Share(source);
            }

            @Override
            public Share[] newArray(int size) {
                return new Share[size];
            }
        };
    }

    /*-----------------------
    //Refresh提供不传url来自定义刷新类型
    * -----------------------*/
    public static class Refresh implements Parcelable {

        /**
         * 刷新显示的图标路径
         */
        private String iconPath;

        /**
         * 刷新文案的title
         */
        private String title="";

        /**
         * 刷新文案的title的颜色
         */
        private String titleColor="#000000";

        /**
         * 刷新文案的title的大小
         */
        private int fontSize=16;

        /**
         * 刷新类型，取值 1 或 2，其他值按 2 处理
         */
        private int target=2;

        /**
         * 刷新加载的url
         */
        private String url;

        public String getIconPath() {
            return iconPath;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Empty or null title colour falls back to black.
         */
        public String getTitleColor() {
            return TextUtils.isEmpty(titleColor) ? "#000000" : titleColor;
        }

        public void setTitleColor(String titleColor) {
            this.titleColor = titleColor;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Only 0 is replaced by 16, which also covers a parcel written with an unset int; a
         * negative size is returned as stored.
         */
        public int getFontSize() {
            return fontSize == 0 ? 16 : fontSize;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        /**
         * Values other than 1 or 2 read as 2: for example 0 or 5 give 2, while 1 stays 1.
         */
        public int getTarget() {
            if (target == 1 || target == 2) {
                return target;
            } else {
                return 2;
            }
        }

        public void setTarget(int target) {
            this.target = target;
        }

        /**
         * Strings first, then the two ints; the Refresh(Parcel) constructor reads in this same
         * order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.iconPath);
            dest.writeString(this.title);
            dest.writeString(this.titleColor);
            dest.writeString(this.url);
            dest.writeInt(this.fontSize);
            dest.writeInt(this.target);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public Refresh() {
        }

        /**
         * Values are restored raw, so defaults apply again only through the getters.
         */
        protected Refresh(Parcel in) {
            this.iconPath = in.readString();
            this.title = in.readString();
            this.titleColor = in.readString();
            this.url = in.readString();
            this.fontSize = in.readInt();
            this.target = in.readInt();
        }

        public static final Parcelable.Creator<Refresh> CREATOR = new Parcelable.Creator<Refresh>() {
            @Override
            public Refresh createFromParcel(Parcel source) {
                return new Refresh(source);
            }

            @Override
            public Refresh[] newArray(int size) {
                return new Refresh[size];
            }
        };
    }

    /**
     * Appearance of the top navigation bar; every getter except the title's replaces an empty or
     * out-of-range stored value with its default.
     */
    public static class NavBar implements Parcelable {

        public static final Creator<NavBar> CREATOR = new Creator<NavBar>() {

            @Override
            public NavBar createFromParcel(Parcel source) {
                return new NavBar(source);
            }

            @Override
            public NavBar[] newArray(int size) {
                return new NavBar[size];
            }
        };
        /**
         * 导航栏背景色
         */
        private String barColor="#FFFFFF";
        /**
         * 导航栏按钮颜色
         */
        private String barButtonColor="#7D7D7D";
        /**
         * 导航栏标题，默认空
         */
        private String barTitle="";
        /**
         * 导航栏标题颜色
         */
        private String barTitleColor="#000000";
        /**
         * 0->left; 1->right
         * <p>按钮位置</p>
         */
        private int barPosition = 0;

        /**
         * Title text size; a stored 0 reads back as 18 through the getter.
         */
        private int barFontSize=18;

        /**
         * Empty or null background colour falls back to white.
         */
        public String getBarColor() {
            return TextUtils.isEmpty(barColor) ? "#FFFFFF" : barColor;
        }

        public void setBarColor(String barColor) {
            this.barColor = barColor;
        }

        public String getBarButtonColor() {
            return TextUtils.isEmpty(barButtonColor) ? "#7D7D7D" : barButtonColor;
        }

        public void setBarButtonColor(String barButtonColor) {
            this.barButtonColor = barButtonColor;
        }

        public String getBarTitle() {
            return barTitle;
        }

        public void setBarTitle(String barTitle) {
            this.barTitle = barTitle;
        }

        public String getBarTitleColor() {
            return TextUtils.isEmpty(barTitleColor) ? "#000000" : barTitleColor;
        }

        public void setBarTitleColor(String barTitleColor) {
            this.barTitleColor = barTitleColor;
        }

        /**
         * Only 0 (left) and 1 (right) are kept; e.g. 2 or -1 read as 0.
         */
        public int getBarPosition() {
            return barPosition == 0 || barPosition == 1 ? barPosition : 0;
        }

        public void setBarPosition(int barPosition) {
            this.barPosition = barPosition;
        }

        /**
         * A zero size falls back to 18; any other value, negative included, is returned unchanged.
         */
        public int getBarFontSize() {
            return barFontSize == 0 ? 18 : barFontSize;
        }

        public void setBarFontSize(int barFontSize) {
            this.barFontSize = barFontSize;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the four colour and title strings, then position and font size, matching the
         * NavBar(Parcel) constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.barColor);
            dest.writeString(this.barButtonColor);
            dest.writeString(this.barTitle);
            dest.writeString(this.barTitleColor);
            dest.writeInt(this.barPosition);
            dest.writeInt(this.barFontSize);
        }

        public NavBar() {
        }

        /**
         * Reads in the write order; the getters still apply their fallbacks to empty or zero
         * values read here.
         */
        protected NavBar(Parcel in) {
            this.barColor = in.readString();
            this.barButtonColor = in.readString();
            this.barTitle = in.readString();
            this.barTitleColor = in.readString();
            this.barPosition = in.readInt();
            this.barFontSize = in.readInt();
        }
    }
}
