/*
 * Shares one feed item to Qzone through the Tencent SDK, choosing the title, target URL and cover
 * the same way the QQ share does, but without reporting to Statistics. A QzoneShare built from the
 * Tencent instance's QQ token sends the Bundle, and QQShareListener shows the result.
 */
package com.sellelix.snapemoji.utils.b;

import android.os.Bundle;
import android.text.TextUtils;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class QzoneShareManager {

    private static QzoneShareManager instance = new QzoneShareManager();

    public static QzoneShareManager getInstance() {
        return instance;
    }

    final String tag = "QzoneShareManage";

    public void share(MyEmojiFeatureItem item) {
        String title;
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
                title = "分享一段搞笑视频，点击查看";
            } else {
                // Without a preview, the cover is dropped and the item's own title is kept.
                cover = null;
            }
        }

        // A new Tencent instance is made for each share from the app id in AppSettings.
        Tencent mTencent = Tencent.createInstance(AppSettings.getInstance().getQqAppId(), MainActivity.getInstance());
        QzoneShare shareAPI = new QzoneShare(MainActivity.getInstance(), mTencent.getQQToken());
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", "");
        params.putString("appName", "表情in");
        params.putString("targetUrl", shareUrl);
        if (cover != null) {
            params.putString("imageUrl", cover);
        }
        // The list holds the chosen cover, if there is one.
        ArrayList<String> imageUrls = new ArrayList<String>();
        if (cover != null) {
            imageUrls.add(cover);
        }
        // This list is put under the same key as the string above, so it replaces that string in
        // the Bundle; it holds one URL, or none when there is no cover.
        params.putStringArrayList("imageUrl", imageUrls);
        shareAPI.shareToQzone(MainActivity.getInstance(), params, new QQShareListener());
    }
}
