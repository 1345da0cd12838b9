package com.sellelix.snapemoji.mode;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MarketIntentHelper {
    /**
     * Filled once by the static block when the class loads, in the order the stores are added.
     * Nothing in this class reads it.
     */
    private static List<String> marketPackages = new ArrayList<String>();

    static {
        marketPackages.add("com.android.vending"); // Official Google market
        marketPackages.add("com.baidu.appsearch"); // Baidu
        marketPackages.add("com.coolapk.market"); //coolapk
        marketPackages.add("com.dragon.android.pandaspace");
        marketPackages.add("com.huawei.appmarket"); // Huawei
        marketPackages.add("com.hiapk.marketpho");
        marketPackages.add("com.lenovo.leos.appstore"); // Lenovo
        marketPackages.add("com.mappn.gfan");
        marketPackages.add("com.qihoo.appstore");
        marketPackages.add("com.oppo.market"); // OPPO Market
        marketPackages.add("com.pp.assistant"); // PP assistant
        marketPackages.add("com.tencent.android.qqdownloader");
        marketPackages.add("com.xiaomi.market"); // Xiaomi
        marketPackages.add("com.yingyonghui.market");
        marketPackages.add("com.yulong.android.coolmart"); // Coolpad
        marketPackages.add("com.wandoujia.phoenix2");
        marketPackages.add("com.zte.market"); // ZTE mobile phones
        marketPackages.add("cn.goapk.market");
    }

    /**
     * Get intent for Market
     *
     * @param packageName the app's package name
     * */
    public static Intent getMarketIntent(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        return new Intent(Intent.ACTION_VIEW, uri);
    }

}
