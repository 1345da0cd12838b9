package com.sellelix.snapemoji.mode;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiPageCache;
import com.sellelix.snapemoji.data.MyEmojiSearchItem;
import com.sellelix.snapemoji.data.MyEmojiSettingsResult;
import com.sellelix.snapemoji.data.MyEmojiTemplate;
import com.sellelix.snapemoji.data.MyEmojiTemplateFeautureReturn;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchItem;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchResult;
import com.sellelix.snapemoji.data.MyFeatureResourceTag;
import com.sellelix.snapemoji.data.MyHotExpressItem;
import com.sellelix.snapemoji.data.MyHttpResList;
import com.sellelix.snapemoji.data.MySettingItem;
import com.sellelix.snapemoji.data.MySize;
import com.sellelix.snapemoji.data.MyStickerFeautureItem;
import com.sellelix.snapemoji.data.MyTag;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.snappydb.DB;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class DataLayer {
	public static class PageResult<T> {
		public List<T> items;
		public long    stamp;
		public int     page;

		public PageResult(int aPage, long aStamp) {
			page  = aPage;
			stamp = aStamp;
		}

		/**
		 * Returns 0 when items has not been set.
		 */
		public int size() {
			return (items != null ? items.size() : 0);
		}
	}

	static class TimeRange {
		public long start;
		public long end;

		public TimeRange(long aStart, long aEnd) {
			start = aStart;
			end   = aEnd;
		}
	}

	public interface PairCallback{
		void onKeyValue(String a_key, String a_val);
	}

	public interface LoadCallback<T> {
		public void onFinish(T a_data, int a_page);
		public void onFailed(HttpManage.eTYNetworkStatus a_status, Exception a_err, int a_page);
		public void onProgress(String a_data, long a_cur, long a_rest, int a_page);
	}

	public interface StringListener {
		public void onValue(String a_data);
	}

	public class CacheRecord {
		public String path;
		public String label;
		public String key;
		public boolean enabled;
	}

	public interface ResultListener {
		public void onMessage(String a_msg);
		public void onDone();
	}

	class FutureHolder {
		public Future refreshTask;
		public Future task;
	}
	static class DrawableHolder {
		public Drawable icon;
	}

	HttpManage httpManage;
	String     lastKeyword;
	Context    context;
	long settingsFetchTime;
	String cacheLanguage;
	int diskCacheSize;
	final String cacheKey;

	long largeCacheLimit;

	DualCache<MyEmojiPageCache> pageCache;
	DualCache<ArrayList<String>> listCache;
	DualCache<MyHttpResList<MyEmojiItem>> emojiCache;
	DualCache<MyHttpResList<MyStickerFeautureItem>> stickerCache2;
	DualCache<MyEmojiTemplateSearchResult> searchCache;
	DualCache<MyHttpResList<MyFeatureResourceTag>> featureTagCache;

	DB snappyDb;

	DualCache<MyHttpResList<MyEmojiTemplateFeautureReturn>> templateFeatureCache;

	public Object findKeys(String a_key, final LoadCallback<List<String>> a_sink) {
		Future task = null;

		lastKeyword = a_key;
		// An empty keyword is answered synchronously on the caller's thread and null is returned,
		// since no task is started. lastKeyword is updated even then.
		if (a_key == null || a_key.length() < 1) {
			if (a_sink != null) {
				a_sink.onFinish(new ArrayList<String>(), 1);
			}
		}
		else {
			final String key = a_key.trim().toLowerCase().replace(new String(" \t    \r\n"), "");
			if (key.length() < 1) {
				if (a_sink != null) {
					a_sink.onFinish(new ArrayList<String>(), 1);
				}
			}
			else {
				final int limit = 20;
				task = ThreadUtils.getIoPool().submit(new Runnable() {
					@Override
					public void run() {
						List<String> variants = generateSearchVariants(key);
						final ArrayList<String> records = new ArrayList<>(limit);
						for (String v: variants) {
							String[] ads = null;
							try {
								String item_key = emojiKeywordKey(v);
								// This is a prefix scan over raw database keys, capped at 20 per
								// variant. The returned keys are already in stored form, so they
								// are read back without encoding.
								ads = snappyDb.findKeys(item_key, 0, limit);
								if (ads != null && ads.length > 0) {
									for (int i = 0; i < ads.length; i++) {
										String val = loadFromDb(ads[i], false);
										// The same keyword can be reached through several
										// variants, so duplicates are dropped and first-seen order
										// is kept.
										int idx = records.indexOf(val);
										if (idx < 0) {
											records.add(val);
										}
									}
								}
								// The 20-item limit is checked only between variants, so the total
								// can pass 20. For example, 15 records plus 20 matches from the
								// next variant gives 35.
								if (records.size() < limit) {
									continue;
								} else {
									break;
								}
							}
							catch (Exception e) {
								// If one variant fails, it is logged and the remaining variants
								// are still tried.
								Log.e("MyDataLayer", "findKeys: "+v, e);
							}
						}
						if (a_sink != null) {
							ThreadUtils.runOnMain(new Runnable() {
								@Override
								public void run() {
									a_sink.onFinish(records, 1);
								}
							});
						}
					}
				});
			}
		}
		return task;
	}
	List<MyFeatureResourceTag> getRecentTags() {
		MyHttpResList<MyFeatureResourceTag> items = getCached(featureTagCache, "emojisearchrecentlist");
		// This never returns null. If nothing is cached, a new empty list is returned.
		return (items != null && items.resList != null && items.resList.size() > 0 ? items.resList : new ArrayList<MyFeatureResourceTag>());
	}

	public void clearRecentSearches() {
		featureTagCache.delete("emojisearchrecentlist");
		Intent intent = new Intent("ADD_RECENT_SEARCH_EVENT");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public Object fetchRecentTags(final LoadCallback<List<MyFeatureResourceTag>> a_cb) {
		return ThreadUtils.getIoPool().submit(new Runnable() {
			@Override
			public void run() {
				final List<MyFeatureResourceTag> lst = getRecentTags();
				if (a_cb != null) {
					ThreadUtils.runOnMain(new Runnable() {
						@Override
						public void run() {
							a_cb.onFinish(lst, 1);
						}
					});
				}
			}
		});
	}

	public void addRecentTag(final MyFeatureResourceTag a_tag) {
		if (a_tag != null && a_tag.tagName != null && a_tag.tagName.length() >= 1) {
			ThreadUtils.getIoPool().submit(new Runnable() {
				@Override
				public void run() {
					MyHttpResList<MyFeatureResourceTag> items = getCached(featureTagCache, "emojisearchrecentlist");
					if (items == null) {
						items = new MyHttpResList<>();
					}
					if (items.resList == null) {
						items.resList = new ArrayList<>();
					}
					// When the tag is not present, pos ends up equal to the list size and nothing
					// is removed. Otherwise the old entry is removed, so the tag moves to the
					// front instead of appearing twice.
					int pos = 0;
					for (MyFeatureResourceTag t : items.resList) {
						if (t.tagName.equals(a_tag.tagName)) {
							break;
						}
						pos++;
					}
					if (pos < items.resList.size()) {
						items.resList.remove(pos);
					}
					items.resList.add(0, a_tag);
					// Tags are added one at a time, so dropping the single oldest entry keeps the
					// list at the configured maximum.
					if (items.resList.size() > AppSettings.getInstance().getMaxStickerCount()) {
						items.resList.remove(items.resList.size()-1);
					}
					featureTagCache.put("emojisearchrecentlist", items);

					// The broadcast goes out only after the list is stored, so listeners that
					// reload will see the new tag.
					Intent intent = new Intent("ADD_RECENT_SEARCH_EVENT");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

					ArrayList<String> lst = new ArrayList<>();
					lst.add(a_tag.tagName);
					// The tag is also saved as a keyword, so later findKeys lookups can suggest
					// it.
					saveEmojiKeywords(lst);
				}
			});
		}
	}

	String buildSettingKey(String a_key) {
		// Every null key maps to the bare prefix, so all null keys share one setting entry.
		return (a_key != null ? "stis"+a_key : "stis");
	}


	public String getSettingByKey(String a_key) {
		String val = null;
		try {
			String theKey = buildSettingKey(a_key);
			val = loadFromDb(theKey, true);
		}
		catch (Exception e) {
			Log.e("MyDataLayer", "getEmojiSettingByKey: key="+a_key, e);
		}
		return val;
	}

	public String getUserRegion() {
		String region;
		// The region is read from the database once and then kept in memory. A missing value, an
		// empty value or a read error all fall back to "all". That fallback stays cached until
		// refreshSettings stores a server region.
		if (cacheLanguage != null) {
			region = cacheLanguage;
		}
		else {
			try {
				String key = buildSettingKey("emojisettinguserregionkey");
				region = loadFromDb(key, true);
				if (region != null && region.length() > 0) {
					cacheLanguage = region;
				} else {
					cacheLanguage = "all";
					region = cacheLanguage;
				}
			} catch (Exception e) {
				Log.e("MyDataLayer", "getCurrentUserSettingRegion: ", e);
				cacheLanguage = "all";
				region = cacheLanguage;
			}
		}
		return region;
	}

	public void removeSetting(final String a_key, final AppSettings.Action a_callback) {
		final String key = buildSettingKey(a_key);
		ThreadUtils.getIoPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// deleteFromDb catches its own errors, so the callback runs even if the delete
					// fails.
					deleteFromDb(key);
					if (a_callback != null) {
						ThreadUtils.runOnMain(new Runnable() {
							@Override
							public void run() {
								a_callback.execute2();
							}
						});
					}
				}
				catch (Exception e) {
					Log.e("MyDataLayer", "putSetting.run: ",e);
				}
			}
		});
	}
	/**
	 * System Settings
	 */
	public void putSetting(final String a_key, final String a_val) {
		final String key = buildSettingKey(a_key);
		ThreadUtils.getIoPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					saveToDb(key, a_val, true);
				}
				catch (Exception e) {
					Log.e("MyDataLayer", "putSetting.run: ",e);
				}
			}
		});
	}
	public void getSetting(String a_key, final ResultListener a_sink) {
		final String key = buildSettingKey(a_key);
		ThreadUtils.getIoPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A missing setting is reported as null through onMessage. loadFromDb handles
					// its own errors, so onDone runs only if posting to the main thread throws.
					final String val = loadFromDb(key, true);
					ThreadUtils.runOnMain(new Runnable() {
						@Override
						public void run() {
							if (a_sink != null) {
								a_sink.onMessage(val);
							}
						}
					});
				}
				catch (Exception e) {
					Log.e("MyDataLayer", "getSetting.run: ",e);
					ThreadUtils.runOnMain(new Runnable() {
						@Override
						public void run() {
							if (a_sink != null) {
								a_sink.onDone();
							}
						}
					});
				}
			}
		});
	}

	void deleteFromDb(String a_key) {
		try {
			String encodedKey = Base64.encodeToString(a_key.trim().getBytes(), Base64.DEFAULT);
			snappyDb.del(encodedKey);
		}
		catch (Exception e) {
			Log.e("MyDataLayer", "delStringIntoDBForKey: ", e);
		}
	}

	void saveToDb( String a_key, String a_val, boolean a_encode) {
		if (snappyDb != null) {
			try {
				if (a_encode) {
					// Keys are trimmed and then Base64-encoded. deleteFromDb and loadFromDb apply
					// the same encoding, so all three resolve the same stored key. Base64.DEFAULT
					// adds a trailing newline, and that becomes part of the key.
					String encodedKey = Base64.encodeToString(a_key.trim().getBytes(), Base64.DEFAULT);
					snappyDb.put(encodedKey, a_val);
				}
				else {
					// Unencoded keys are stored exactly as given, without trimming.
					snappyDb.put(a_key, a_val);
				}
			}
			catch (Exception e) {
				Log.e("MyDataLayer", "putStringIntoDBForKey: ",e);
			}
		}
	}

	String loadFromDb(String a_key, boolean a_encode) {
		String theValue = null;
		try {
			if (snappyDb != null) {
				if (a_encode) {
					String encodedKey = Base64.encodeToString(a_key.trim().getBytes(), Base64.DEFAULT);
					theValue = snappyDb.get(encodedKey);
				} else {
					theValue = snappyDb.get(a_key);
				}
			}
		}
		catch (Exception e) {
			String err = e.getMessage();
			// A read of a missing key throws with "NotFound" in its message. That case is not
			// logged and returns null, the same as when snappyDb is null.
			if (err != null && !err.contains("NotFound")) {
				Log.e("MyDataLayer", "getStringFromDBByKey: ", e);
			}
		}
		return theValue;
	}

	public Object refreshSettings(final PairCallback a_sink) {
		Future task = null;
		try {
			// If no stamp has been saved, or the saved one is not a number, 0 is sent, which asks
			// for the settings with no previous stamp.
			long curStamp = 0;
			String key = buildSettingKey("emojisettinglastfetchtimekey");
			String val = loadFromDb(key, true);
			if (val != null && val.length() > 0) {
				try {
					curStamp = Long.parseLong(val);
				}
				catch (NumberFormatException e) {
					Log.e("MyDataLayer", "refreshEmojiSettingWithChange: parselong,val:"+val, e);
				}
			}

			final long stamp = curStamp;
			String region = getUserRegion();
			final long start = System.currentTimeMillis();
			HttpManage.HttpCallback<MyEmojiSettingsResult> callback = new HttpManage.HttpCallback<MyEmojiSettingsResult>() {

				@Override
				public void onFinish(MyEmojiSettingsResult a_data) {
					long reqLength = System.currentTimeMillis() - start;
					Statistics.getInstance().reportListDownloadTime("settinglist", (int) reqLength);
					if (a_data != null && a_data.resList != null && a_data.resList.size() > 0) {
						// The region is taken from the first setting item only.
						final String region = (a_data.resList.get(0)).region;
						if (region != null) {
							try {
								cacheLanguage = region;
								saveToDb(buildSettingKey("emojisettinguserregionkey"), region, true);
							} catch (Exception e) {
								Log.e("MyDataLayer", "getEmojiSettings.onFinish: failed to save user setting region,"+region,e);
							}
						}
						// The stamp is rewritten only when the server returns a different value
						// from the one sent.
						if (a_data.stamp != stamp) {
							try {
								String val = String.format("%d", a_data.stamp);
								saveToDb(buildSettingKey("emojisettinglastfetchtimekey"), val, true);
							} catch (Exception e) {
								Log.e("MyDataLayer", "getEmojiSettings.onFinish: failed to save stamp,"+region,e);
							}
						}
						for (final MySettingItem item : a_data.resList) {
							try {
								// Each setting is saved before it is reported, and one main-thread
								// post is made per item. Nothing is reported when the result list
								// is empty.
								saveToDb(buildSettingKey(item.key), item.value, true);
								ThreadUtils.runOnMain(new Runnable() {
									@Override
									public void run() {
										if (a_sink != null) {
											a_sink.onKeyValue(item.key, item.value);
										}
									}
								});
							} catch (Exception e) {
								Log.e("MyDataLayer", "getEmojiSettings.onFinish: failed to save setting,key:"+item.key+";val:"+item.value,e);
							}
						}
					}
				}

				@Override
				public void onFailed(HttpManage.eTYNetworkStatus a_status, Exception a_err) {
					Log.e("MyDataLayer", "refreshEmojiSettingWithChange.getEmojiSettings.onFailed: status :"+a_status,a_err );
					Statistics.getInstance().reportListNetworkError("settinglist", getStatusMessage(a_status));
				}

				@Override
				public void onProgress(String a_arg, long a_cur, long a_rest) {
				}
			};
			if (httpManage != null) {
				// If there is no httpManage, no request is made and null is returned.
				task = httpManage.getEmojiSettings(stamp, region, callback);
			}
		}
		catch (Exception e) {
			Log.e("MyDataLayer", "refreshEmojiSettingWithChange: ",e);
		}
		return task;
	}
	public static MyEmojiItem toEmojiItem(MyEmojiSearchItem a_item) {
		MyEmojiItem dat = new MyEmojiItem();
		dat.hqImageUrl = a_item.hqImageUrl;
		dat.resId = a_item.resId;
		dat.ldImageUrl = a_item.ldImageUrl;
		dat.mdImageUrl = a_item.mdImageUrl;
		dat.webpUrl = a_item.webpUrl;
		dat.webpPreviewUrl = a_item.webpPreviewUrl;
		dat.fileExt = FileUtils.getFileExtension(a_item.hqImageUrl);
		dat.tags = new ArrayList<>();
		// If the nested size objects are absent, sizes are built from the separate width and
		// height fields. lqSize has no such fallback and stays unset.
		if (a_item.hqSize != null ) {
			dat.hqSize = a_item.hqSize;
		}
		else {
			dat.hqSize = new MySize();
			dat.hqSize.height = a_item.hdImageHeight;
			dat.hqSize.width = a_item.hdImageWidth;
		}
		if (a_item.mqSize != null) {
			dat.mqSize = a_item.mqSize;
		}
		else {
			dat.mqSize = new MySize();
			dat.mqSize.height = a_item.mdImageHeight;
			dat.mqSize.width = a_item.mdImageWidth;
		}
		if (a_item.lqSize != null) {
			dat.lqSize = a_item.lqSize;
		}

		if (a_item.tags != null && a_item.tags.size() > 0) {
			for (String s : a_item.tags) {
				MyTag tag = new MyTag();
				tag.tag = s;
				dat.tags.add(tag);
			}
		}
		return dat;
	}

	public static MyEmojiItem templateToEmojiItem(MyEmojiTemplate a_item) {
		MyEmojiItem dat = new MyEmojiItem();

		dat.hqImageUrl = a_item.imageUrl;
		dat.mdImageUrl = a_item.previewUrl;
		dat.webpUrl = a_item.webpUrl;
		dat.webpPreviewUrl = a_item.webpPreviewUrl;

		dat.resId = a_item.resId;
		dat.fileExt = a_item.fileExt;
		// The template's tag list is assigned directly, not rebuilt, so both objects refer to the
		// same list.
		dat.tags = a_item.tags;
		dat.hqSize = a_item.imageDimension;
		// Templates carry no medium size, so mqSize is left as an empty MySize.
		dat.mqSize = new MySize();
		dat.hqFileSizeInBytes = a_item.imageFileSize;
		dat.webpSize = a_item.webpSize;
		dat.webpFileSize = a_item.webpFileSize;
		return dat;
	}

	public static MyEmojiTemplate searchItemToTemplate(MyEmojiTemplateSearchItem a_item) {
		MyEmojiTemplate dat = new MyEmojiTemplate();
		dat.imageUrl = a_item.imageUrl;
		dat.resId = a_item.resId;
		dat.previewUrl = a_item.previewImageUrl;
		dat.webpUrl = a_item.webpUrl;
		dat.webpPreviewUrl = a_item.webpPreviewUrl;
		dat.webpFileSize = a_item.webpFileSize;
		dat.webpSize = new MySize();
		dat.webpSize.height = a_item.webpHeight;
		dat.webpSize.width = a_item.webpWidth;
		// The file extension is taken from the full image URL, not from the preview.
		dat.fileExt = FileUtils.getFileExtension(a_item.imageUrl);
		dat.tags = new ArrayList<>();
		dat.imageDimension = new MySize();
		dat.imageDimension.height = a_item.imageHeight;
		dat.imageDimension.width = a_item.imageWidth;
		dat.hotExpress = new ArrayList<>();
		if (a_item.hotExpress != null && a_item.hotExpress.size() > 0) {
			for (String a_s : a_item.hotExpress) {
				MyHotExpressItem dao = new MyHotExpressItem();
				dao.hotExpress = a_s;
				dat.hotExpress.add(dao);
			}
		}

		if (a_item.tags != null && a_item.tags.size() > 0) {
			for (String a_s : a_item.tags) {
				MyTag tag = new MyTag();
				tag.tag = a_s;
				dat.tags.add(tag);
			}
		}
		return dat;
	}

	public Object searchTemplates(final String a_key, final int a_tabIdx, final int a_page, final LoadCallback<List<MyEmojiTemplateSearchItem>> a_sink) {
		assert(a_page >= 0);
		final int theLimit = 50;
		// Results are cached in pages of 100 entries.
		final int pn = (a_page*theLimit)/100;
		// With 50 items per requested page, each cached block of 100 serves two pages. Page 0
		// gives pn 0, idx 0; page 1 gives pn 0, idx 50; page 3 gives pn 1, idx 50.
		final int idx = (a_page*theLimit)%100;
		final FutureHolder h = new FutureHolder();
		h.task = ThreadUtils.getIoPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Each block is keyed by keyword, tab index and block number, so each tab and
					// keyword pages separately. The keyword is used untrimmed.
					final String cacheKey = DataLayer.toValidCacheKey("emojitemplatesearch"+a_key+a_tabIdx+"pn"+pn);
					MyEmojiTemplateSearchResult lst = getCached(searchCache, cacheKey);
					if (lst != null && lst.resources != null && lst.resources.size() > 0) {
						long delta = System.currentTimeMillis() - lst.refreshDate;
						final MyEmojiTemplateSearchItem item = lst.resources.get(0);
						// Cached results younger than 12 minutes are served directly.
						boolean shouldRefresh = (delta >= 720000L);
						if (!shouldRefresh) {
							// If the cached block is shorter than idx, count is negative and an
							// empty page is returned. For example, 30 cached entries with idx 50
							// give -20. A count of 0 also yields an empty page.
							final int count = Math.min(theLimit, lst.resources.size()-idx);
							if (count < 0) {
								final ArrayList<MyEmojiTemplateSearchItem> lst2 = new ArrayList<>();
								ThreadUtils.runOnMain(new Runnable() {
									@Override
									public void run() {
										a_sink.onFinish(lst2, 1);
									}
								});
							}
							else {
								final ArrayList<MyEmojiTemplateSearchItem> lst2 = new ArrayList<>(count);
								if (count > 0) {
									for (MyEmojiTemplateSearchItem it : lst.resources.subList(idx, idx + count)) {
										lst2.add(it);
									}
								}
								if (a_sink != null) {
									ThreadUtils.runOnMain(new Runnable() {
										@Override
										public void run() {
											a_sink.onFinish(lst2, 1);
										}
									});
								}
							}
							return;
						}
					}
					String searchHandle = "";
					// Blocks after the first continue from the handle stored with the previous
					// block. If pn is 0 or that block is not cached, the search starts over with
					// an empty handle.
					if (pn > 0) {
						String pnCacheKey = "emojitemplatesearch"+a_key+a_tabIdx+"pn"+(pn-1);
						pnCacheKey = DataLayer.toValidCacheKey(pnCacheKey);
						MyEmojiTemplateSearchResult prevPage;
						prevPage = searchCache.get(pnCacheKey);
						if (prevPage != null) {
							searchHandle = prevPage.searchHandle;
						}
					}
					final long start = System.currentTimeMillis();
					h.refreshTask = httpManage.searchEmojiTemplates(a_key, a_tabIdx, searchHandle,
							new HttpManage.HttpCallback<MyEmojiTemplateSearchResult>() {
						@Override
						public void onFinish(MyEmojiTemplateSearchResult a_data) {
							try {
								long elapsed = System.currentTimeMillis() - start;
								Statistics.getInstance().reportListDownloadTime("emojitemplate.searchlist", (int)elapsed);
								final ArrayList<MyEmojiTemplateSearchItem> lst = new ArrayList<>();
								// The handle is what we use to look up next page
								if (a_data != null && a_data.resources != null && a_data.resources.size() > 0) {
									Statistics.getInstance().reportSearchResultCount(a_data.resources.size());
									if (a_data != null && a_data.baseurl != null && a_data.baseurl.length() > 0) {
										for (MyEmojiTemplateSearchItem it : a_data.resources) {
											// Relative paths get the response's baseurl prepended.
											// Any value that already contains "http" is left as it
											// is.
											if (it.imageUrl != null && !it.imageUrl.contains("http")) {
												it.imageUrl = a_data.baseurl + it.imageUrl;
											}
											if (it.previewImageUrl != null && !it.previewImageUrl.contains("http")) {
												it.previewImageUrl = a_data.baseurl + it.previewImageUrl;
											}
											if (it.webpUrl != null && !it.webpUrl.contains("http")) {
												it.webpUrl = a_data.baseurl + it.webpUrl;
											}
											if (it.webpPreviewUrl != null && !it.webpPreviewUrl.contains("http")) {
												it.webpPreviewUrl = a_data.baseurl + it.webpPreviewUrl;
											}
										}
									}
									// This timestamp drives the 12-minute freshness check when the
									// block is read back from searchCache.
									a_data.refreshDate = System.currentTimeMillis();
									final int count = Math.min(theLimit, a_data.resources.size()-idx);
									if (count > 0) {
										for (MyEmojiTemplateSearchItem it : a_data.resources.subList(idx, idx + count)) {
											lst.add(it);
										}
									}
								}
								else {
									Statistics.getInstance().reportSearchResultCount(0);
								}
								// The whole block is cached under its block key, not just the
								// slice sent back. A null or empty response is cached as well.
								searchCache.put(cacheKey, a_data);
								if (a_sink != null) {
									ThreadUtils.runOnMain(new Runnable() {
										@Override
										public void run() {
											a_sink.onFinish(lst, 1);
										}
									});
								}
							}
							catch (final Exception e) {
								Log.e("MyDataLayer", "searchEmojiTemplateByKeyword.onFinish: "+a_key, e);
								if (a_sink != null) {
									ThreadUtils.runOnMain(new Runnable() {
										@Override
										public void run() {
											a_sink.onFailed(HttpManage.eTYNetworkStatus.Fail, e, 1);
										}
									});
								}
							}
						}

						@Override
						public void onProgress(String a_arg, long a_cur, long a_rest) {
						}

						@Override
						public void onFailed(final HttpManage.eTYNetworkStatus a_status, final Exception a_err) {
							Statistics.getInstance().reportListNetworkError("emojitemplate.searchlist", getStatusMessage(a_status));
							if (a_sink != null) {
								ThreadUtils.runOnMain(new Runnable() {
									@Override
									public void run() {
										a_sink.onFailed(a_status, a_err, 1);
									}
								});
							}
						}
					});
				}
				catch (final Exception e) {
					Log.e("MyDataLayer", "searchEmojiTemplateByKeyword: ",e);
					if (a_sink != null) {
						ThreadUtils.runOnMain(new Runnable() {
							@Override
							public void run() {
								a_sink.onFailed(HttpManage.eTYNetworkStatus.Fail, e, 1);
							}
						});
					}
				}
			}
		});
		// The holder is returned at once. refreshTask is only set later, on the IO thread, when a
		// network request is made, so it may still be null when the caller reads it.
		return h;
	}
}
