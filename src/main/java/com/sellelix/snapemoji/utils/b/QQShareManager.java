/*
 * Sends one feed item to QQ through the Tencent SDK. share picks a title, target URL and cover
 * from the item, logs the share, and then hands a Bundle to shareToQQ, with QQShareListener
 * showing the result.
 */
package com.sellelix.snapemoji.utils.b;

import android.os.Bundle;
import android.text.TextUtils;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.Statistics;
import com.tencent.tauth.Tencent;

public class QQShareManager {

    private static QQShareManager instance = new QQShareManager();

    public static QQShareManager getInstance() {
        return instance;
    }

    final String tag = "QQShareManage";

    public void share(MyEmojiFeatureItem item) {
        String title;
        // A null or empty title falls back to a fixed picture caption.
        if (TextUtils.isEmpty(item.title)) {
            title = "分享一段搞笑图片，点击查看";
        } else {
            title = item.title;
        }
        String shareUrl = item.shareLinkUrl;
        String cover = item.hqImageUrl;
        // Video items share the video itself, with its preview image as cover
        if (item.hasVideo && item.mediaLargeList != null && item.mediaLargeList.size() > 0) {
            shareUrl = item.mediaLargeList.get(0).resourcUrl;
            if (item.mediaPreviewImageList != null && item.mediaPreviewImageList.size() > 0) {
                cover = item.mediaPreviewImageList.get(0).resourcUrl;
                // The video caption replaces the title only when a preview image exists; a video
                // with no preview keeps the item's own title.
                title = "分享一段搞笑视频，点击查看";
            } else {
                cover = null;
            }
        }
        // The share is counted before the share dialog opens, so cancelled and failed shares are
        // reported too.
        Statistics.getInstance().reportShare(item, "QQ", "feature");
        Tencent mTencent = Tencent.createInstance(AppSettings.getInstance().getQqAppId(), MainActivity.getInstance());
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", "");
        bundle.putString("targetUrl", shareUrl);
        // With no cover, imageUrl is left out of the Bundle entirely.
        if (cover != null) {
            bundle.putString("imageUrl", cover);
        }
        bundle.putString("appName", "表情in");


        mTencent.shareToQQ(MainActivity.getInstance(), bundle, new QQShareListener());
    }
}
