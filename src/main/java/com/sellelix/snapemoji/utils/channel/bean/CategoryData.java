/*
 * Keeps a list of emoji category names that is seeded from the DataLayer cache and then refreshed
 * by a DataLayer fetch, which retries on failure on the main thread. The list object is created
 * once and afterwards only cleared and refilled, so a caller holding the reference from
 * getCategories sees later refreshes. A refreshed list holds the fetched names, preceded by one
 * localized default entry when a Context is present.
 */
package com.sellelix.snapemoji.utils.channel.bean;

import android.content.Context;
import android.util.Log;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CategoryData {
    private final String tag = "CataData";
    /**
     * Never reassigned after construction; the fetch callback clears and refills this same object
     * in place.
     */
    private ArrayList<String> categories;
    /**
     * Counts consecutive fetch failures and picks the retry delay; it is reset to zero whenever a
     * result arrives, even an empty one.
     */
    private int retryCount;
    private Context context;

    public CategoryData(Context context) {
        this.retryCount = 0;
        this.categories = new ArrayList<String>();
        this.context = context;
    }

    public ArrayList<String> getCategories() {
        return this.categories;
    }

    void loadCategories() {
        // The cache seeds the list only while it holds at most one entry, and then replaces it
        // wholesale when the cache returns a list; the network fetch below runs in every case.
        if (this.categories.size() <= 1) {
            List<String> cachedCategories = DataLayer.getInstance()
                    .getEmojiCategories();
            if (cachedCategories != null) {
                this.categories.clear();
                this.categories.addAll(cachedCategories);
            }
        }
        DataLayer.getInstance().fetchEmojiCategories(
                new DataLayer.LoadCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onFinish(Object result, int code) {
                        handleCategories((List<String>) result, code);
                    }

                    @Override
                    public void onFailed(HttpManage.eTYNetworkStatus status, Exception exception, int code) {
                        retryCount++;
                        // Failures one to four retry after 5 seconds; from the fifth on, each
                        // retry waits 50 seconds until a result arrives and resets the count.
                        if (retryCount < 5) {
                            ThreadUtils.runOnMainDelayed(new Runnable() {
                                public void run() {
                                    loadCategories();
                                }
                            }, 5000L);
                            return;
                        }
                        ThreadUtils.runOnMainDelayed(new Runnable() {
                            public void run() {
                                loadCategories();
                            }
                        }, 50000L);
                    }

                    @Override
                    public void onProgress(String url,
                                           long current, long total,
                                           int code) {
                    }

                    public void handleCategories(List<String> catagorys,
                                                 int code) {
                        boolean isNeedToUpdate = true;

                        retryCount = 0;
                        // A null or empty result leaves the current list untouched, though the
                        // failure count has already been reset.
                        if (catagorys == null || catagorys.size() < 1) {
                            Log.e("CataData", "onFinish: catagory is empty");
                            return;
                        }
                        // The update is skipped only when the fetched list is exactly three
                        // shorter than the current one and both sides hold the same names: every
                        // fetched name appears in the current list, and every current name from
                        // index 3 onward appears in the fetched list. Example: with current [x, y,
                        // z, A, B], fetched [B, A] keeps the list, while fetched [A, C] replaces
                        // it because C is new.
                        if (catagorys.size() == categories.size() - 3) {

                            isNeedToUpdate = false;
                            Iterator<String> iterator = catagorys.iterator();
                            while (iterator.hasNext()) {
                                if (categories.indexOf(iterator.next()) < 0) {
                                    isNeedToUpdate = true;
                                    break;
                                }
                            }
                            if (!isNeedToUpdate) {

                                int i = 3;
                                while (i < categories.size()) {
                                    if (catagorys.indexOf(categories.get(i)) < 0) {
                                        isNeedToUpdate = true;
                                        break;
                                    }
                                    i++;
                                }
                            }
                        }
                        if (isNeedToUpdate) {
                            // Rebuilds the list as the default entry followed by the fetched
                            // names, so it ends up one entry longer than the fetch when a Context
                            // is available.
                            categories.clear();
                            if (context != null)
                                categories.add(context.getResources().getString(R.string.default_cata_new));
                            categories.addAll(catagorys);
                        }
                    }
                });
    }
}
