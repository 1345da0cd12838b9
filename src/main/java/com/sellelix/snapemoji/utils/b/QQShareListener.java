/*
 * Shows the outcome of a QQ or Qzone share as a short toast on the MainActivity instance, with one
 * message each for success, error and cancel.
 */
package com.sellelix.snapemoji.utils.b;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.sellelix.snapemoji.MainActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QQShareListener implements IUiListener {

    @Override
    public void onComplete(Object o) {
        // Casts the response to a fastjson JSONObject and hands it to onShareSuccess, which
        // subclasses can override.
        onShareSuccess((JSONObject) o);
    }

    protected void onShareSuccess(JSONObject response) {
        Toast.makeText(MainActivity.getInstance(), "分享成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(UiError uiError) {
        Toast.makeText(MainActivity.getInstance(), "分享失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
        Toast.makeText(MainActivity.getInstance(), "取消分享", Toast.LENGTH_SHORT).show();
    }
}
