/*
 * Sends content to WeChat chats or the timeline through an IWXAPI built with the plugin's app id.
 * Each public method fills one kind of media object and a WXMediaMessage. Methods that carry a
 * picture get it from bitmap2Bytes, which loads the URL and shrinks the JPEG to a size limit.
 * Every path ends in shareToWeixin, which wraps the message in a request and sends it only if the
 * arguments pass the SDK check. A true result means the request was sent, not that the user
 * finished sharing.
 */
package com.zalrevio.plugin.weixin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Keep;

import com.bumptech.glide.Glide;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.WeixinPlugin;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

@Keep
public class ShareHandler {
    private IWXAPI wxapi;
    private Activity activity;

    public ShareHandler(Activity activity) {
        this.activity = activity;
        wxapi = WXAPIFactory.createWXAPI(activity, WeixinPlugin.appId());
    }

    /**
     * Loads the URL through Glide at most maxWidth by maxHeight, blocking the calling thread until
     * the load ends. On any load exception it falls back to the "icon" mipmap. The result is then
     * JPEG-encoded starting at quality 100, and quality drops by 5 until the output is under
     * maxKbSize KB. It returns null only if no bitmap was decoded.
     */
    private byte[] bitmap2Bytes(String url, int maxWidth, int maxHeight, long maxKbSize) {
        Bitmap bm;
        try {
            bm = Glide.with(activity).load(url).asBitmap().into(maxWidth, maxHeight).get();
        } catch (Exception e) {
            bm = BitmapFactory.decodeResource(activity.getResources(), ResFinder.mipmapId(activity, "icon"));
        }
        if (bm == null)
            return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        do {
            // Resets the stream so each pass keeps only its own encoding.
            baos.reset();
            bm.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 5;
        } while (baos.size() >= 1024L * maxKbSize);
        return baos.toByteArray();
    }

    public boolean shareToWeixin(boolean isTimeline, WXMediaMessage wxMediaMessage) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A random UUID identifies this request as its transaction.
        req.transaction = UUID.randomUUID().toString();
        req.message = wxMediaMessage;
        // isTimeline true posts to the timeline; false posts to a chat session.
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        // The value returned by sendReq is ignored, so true only means checkArgs passed.
        if (req.checkArgs()) {
            wxapi.sendReq(req);
            return true;
        }
        return false;
    }

    /**
     * 分享文本
     *
     * @param isTimeline 是否是朋友圈
     * @param text       内容
     * @return 是否成功
     */
    public boolean shareText(boolean isTimeline, String text) {
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;

        WXMediaMessage wxMediaMessage = new WXMediaMessage(textObject);
        // The description repeats the text.
        wxMediaMessage.description = text;

        return shareToWeixin(isTimeline, wxMediaMessage);
    }

    /**
     * 分享照片
     *
     * @param isTimeline 是否是朋友圈
     * @param imgUrl     图片地址
     * @return 是否成功
     */
    public boolean shareImage(boolean isTimeline, String imgUrl) {
        WXImageObject imageObject = new WXImageObject();
        // Image limits are 540x960 and 512 KB, which is 524288 bytes.
        imageObject.imageData = bitmap2Bytes(imgUrl, 540, 960, 512L);

        WXMediaMessage wxMediaMessage = new WXMediaMessage(imageObject);
        return shareToWeixin(isTimeline, wxMediaMessage);
    }

    /**
     * 分享网页
     *
     * @param isTimeline 是否是朋友圈
     * @param title      标题
     * @param desc       描述
     * @param thumbUrl   缩略图地址
     * @param link       网页地址
     * @return 是否成功
     */
    public boolean shareWebPage(boolean isTimeline, String title, String desc, String thumbUrl, String link) {
        WXWebpageObject pageObject = new WXWebpageObject();
        pageObject.webpageUrl = link;

        WXMediaMessage wxMediaMessage = new WXMediaMessage(pageObject);
        wxMediaMessage.title = title;
        wxMediaMessage.description = desc;
        // The thumbnail is at most 150x150 and under 32 KB. Music shares use the same limits.
        wxMediaMessage.thumbData = bitmap2Bytes(thumbUrl, 150, 150, 32);

        return shareToWeixin(isTimeline, wxMediaMessage);
    }

    /**
     * 分享音乐
     *
     * @param isTimeline   是否是朋友圈
     * @param title        标题
     * @param desc         描述
     * @param thumbUrl     缩略图地址
     * @param musicUrl     音乐地址
     * @param musicDataUrl 音乐底层地址
     * @return 是否成功
     */
    public boolean shareMusic(boolean isTimeline, String title, String desc, String thumbUrl, String musicUrl, String musicDataUrl) {
        WXMusicObject music = new WXMusicObject();
        music.musicUrl = musicUrl;
        music.musicDataUrl = musicDataUrl;

        WXMediaMessage wxMediaMessage = new WXMediaMessage(music);
        wxMediaMessage.title = title;
        wxMediaMessage.description = desc;
        wxMediaMessage.thumbData = bitmap2Bytes(thumbUrl, 150, 150, 32);

        return shareToWeixin(isTimeline, wxMediaMessage);
    }

    public boolean shareMiniProgram(String title, String desc, String thumbUrl, String userName, String href, String path, int miniprogramType) {
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.userName = userName;     // 小程序原始id
        miniProgramObj.path = path;            //小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"
        miniProgramObj.webpageUrl = href; // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = miniprogramType;// 正式版:0，测试版:1，体验版:2
        WXMediaMessage wxMediaMessage = new WXMediaMessage(miniProgramObj);
        wxMediaMessage.title = title;                   // 小程序消息title
        wxMediaMessage.description = desc;             // 小程序消息desc
        wxMediaMessage.thumbData = bitmap2Bytes(thumbUrl, 150, 150, 128);

        // Mini program messages always go to a chat session, never the timeline. Their thumbnail
        // limit is 128 KB.
        return shareToWeixin(false, wxMediaMessage);
    }
}
