/*
 * Maintains the persisted set of emoji category channels, each row marked selected (1) or
 * unselected (0), and merges newly known category names into it. Construction opens the data
 * access object and the category source, then initChannels reads both row groups, rebuilds the
 * table from the app's default categories when too few selected rows exist, and appends any
 * category name found in neither group as a new selected row. The static default lists are shared
 * by every instance; getSelectedChannels rewrites the table from them and returns them when no
 * selected rows exist.
 */
package com.sellelix.snapemoji.utils.channel.bean;

import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Log;

import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.utils.channel.b.ChannelDao;
import com.sellelix.snapemoji.utils.channel.db.ChannelDbHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChannelManager {
    private final String tag = "ChannelManage";
    /**
     * Single shared instance, created lazily by getInstance.
     */
    public static ChannelManager instance = null;
    private ChannelDao channelDao;
    /**
     * Shared by all instances and created empty on first construction; resetChannels writes them
     * to the table as selected and unselected rows.
     */
    public static List<ChannelItem> defaultOtherChannels;
    public static List<ChannelItem> defaultChannels;
    /**
     * Set once any read finds selected rows; after that, getUnselectedChannels stops falling back
     * to defaultOtherChannels.
     */
    private boolean hasSavedChannels = false;
    private ArrayList<String> categoryNames;
    private CategoryData categoryData;
    private Context context;

    public ChannelManager(ChannelDbHelper dbHelper)
            throws SQLException {
        if (this.channelDao == null) {
            this.channelDao = new ChannelDao(dbHelper.getContext());
        }
        if (this.categoryData == null) {
            this.categoryData = new CategoryData(this.context);
        }
        if (defaultChannels == null) {
            defaultChannels = new ArrayList<ChannelItem>();
        }
        if (defaultOtherChannels == null) {
            defaultOtherChannels = new ArrayList<ChannelItem>();
        }
        initChannels();
    }

    private void initChannels() {
        List<ChannelItem> savedChannels = getSavedChannels();
        List<ChannelItem> otherChannelDB = getOtherChannelsFromDb();

        List<ChannelItem> tempSelectChannels = new ArrayList<ChannelItem>();
        List<String> defaultCategories = AppSettings.getInstance().getDefaultCategories();
        // The table is rebuilt from the default category names when there are no selected rows,
        // two or fewer, or exactly three with no unselected rows; otherwise the stored rows are
        // kept and only new names are added below. Rebuilt items get id and orderId 1..n, but
        // saveSelectedChannels renumbers orderId from 0 when they are written.
        if (savedChannels == null) {
            tempSelectChannels.clear();
            savedChannels = new ArrayList<ChannelItem>();
            savedChannels.clear();
            clearChannels();
            for (int i = 0; i < defaultCategories.size(); i++) {
                ChannelItem channelItem = new ChannelItem();
                channelItem.setId(i + 1);
                channelItem.setName(defaultCategories.get(i).toString());
                channelItem.setOrderId(i + 1);
                tempSelectChannels.add(channelItem);
                savedChannels.add(channelItem);
            }
        } else if (savedChannels.size() <= 2) {
            tempSelectChannels.clear();
            savedChannels.clear();
            clearChannels();
            for (int i = 0; i < defaultCategories.size(); i++) {
                ChannelItem channelItem = new ChannelItem();
                channelItem.setId(i + 1);
                channelItem.setName(defaultCategories.get(i).toString());
                channelItem.setOrderId(i + 1);
                tempSelectChannels.add(channelItem);
                savedChannels.add(channelItem);
            }
        } else if(savedChannels.size() == 3){
            tempSelectChannels.clear();
            if (otherChannelDB == null) {
                savedChannels.clear();
                clearChannels();
                for (int i = 0; i < defaultCategories.size(); i++) {
                    ChannelItem channelItem = new ChannelItem();
                    channelItem.setId(i + 1);
                    channelItem.setName(defaultCategories.get(i).toString());
                    channelItem.setOrderId(i + 1);
                    tempSelectChannels.add(channelItem);
                    savedChannels.add(channelItem);
                }
            } else if (otherChannelDB.size() < 1) {
                savedChannels.clear();
                clearChannels();
                for (int i = 0; i < defaultCategories.size(); i++) {
                    ChannelItem channelItem = new ChannelItem();
                    channelItem.setId(i + 1);
                    channelItem.setName(defaultCategories.get(i).toString());
                    channelItem.setOrderId(i + 1);
                    tempSelectChannels.add(channelItem);
                    savedChannels.add(channelItem);
                }
            }
        }

        // categoryNames is the same list object that CategoryData refills, so this loop sees
        // whatever that list holds when the loop runs.
        this.categoryData.loadCategories();
        this.categoryNames = this.categoryData.getCategories();
        for (int i = 0; i < this.categoryNames.size(); i++) {
            String categoryName = this.categoryNames.get(i).toString();
            boolean isContainsSelected = containsName(categoryName, savedChannels);
            boolean isContainsOther = containsName(categoryName, otherChannelDB);
            // A name found in neither stored group becomes a new selected item numbered after the
            // current last saved item, and it is also added to savedChannels so the next name
            // numbers after it. Example: saved ids 1..3 plus new names P and Q give P id 4 and Q
            // id 5.
            if (!isContainsSelected && !isContainsOther) {
                ChannelItem newChannel = createChannelItem(categoryName, savedChannels);
                savedChannels.add(newChannel);
                tempSelectChannels.add(newChannel);
            }
        }
        // Only items built in this call are inserted, namely rebuilt defaults and new names;
        // stored rows that were kept are not written again.
        saveSelectedChannels(tempSelectChannels);
    }

    private boolean containsName(String name, List<ChannelItem> channels) {
        boolean result = false;
        // An empty name or a null or empty list gives false, and null entries in the list are
        // skipped.
        if ((!TextUtils.isEmpty(name)) && (channels != null) && (channels.size() > 0)) {
            for (int i = 0; i < channels.size(); i++) {
                ChannelItem channelItem = channels.get(i);
                if (channelItem != null && name.equals(channelItem.getName())) {
                    return true;
                }
            }
        }
        return result;
    }

    private ChannelItem createChannelItem(String name, List<ChannelItem> channels) {
        ChannelItem channelItem = new ChannelItem();
        // Numbering continues from the last list element, not from the highest id. With a null or
        // empty list no setter runs, so the item keeps ChannelItem's initial values.
        if (channels != null && channels.size() > 0) {
            ChannelItem channel = channels.get(channels.size() - 1);
            channelItem.setId(channel.getId() + 1);
            channelItem.setName(name);
            channelItem.setOrderId(channel.getOrderId() + 1);
            channelItem.setSelected(1);
        }
        Log.e("ChannelManage", "getNextUserChannelItem channelItem ID:["
                + channelItem.getId() + "]," + "Name:[" + channelItem.getName()
                + "], orderid:[" + channelItem.getOrderId() + "], select:["
                + channelItem.getSelected() + "]");
        return channelItem;
    }

    public static ChannelManager getInstance(ChannelDbHelper dbHelper,
                                             Context context) throws SQLException {
        // The first call's dbHelper decides the instance, and later calls return that same
        // instance.
        if (instance == null)
            instance = new ChannelManager(dbHelper);
        return instance;
    }

    public void clearChannels() {
        this.channelDao.clear();
    }

    public List<ChannelItem> getSelectedChannels() {
        List<ChannelItem> selectedChannels = null;
        List<Map<String, String>> maps = this.channelDao
                .query("selected= ?", new String[] { "1" });
        // With no selected rows, the table is cleared and refilled from the static defaults, and
        // the shared defaultChannels list itself is returned, so a caller that changes it also
        // changes the defaults.
        if ((maps != null) && (!maps.isEmpty()) && (maps.size() > 0)) {
            this.hasSavedChannels = true;
            int mapSize = maps.size();
            selectedChannels = new ArrayList<ChannelItem>();
            for (int i = 0; i < mapSize; i++) {
                ChannelItem channelItem = new ChannelItem();
                // Columns come back as strings; Integer.valueOf throws NumberFormatException for a
                // null or non-numeric value.
                channelItem.setId(Integer.valueOf(maps.get(i).get("id"))
                        .intValue());
                channelItem.setName(maps.get(i).get("name"));
                channelItem.setOrderId(Integer.valueOf(maps.get(i).get("orderId"))
                        .intValue());
                channelItem.setSelected(Integer.valueOf(maps.get(i).get("selected"))
                        .intValue());
                selectedChannels.add(channelItem);
            }
        } else {
            resetChannels();
            selectedChannels = defaultChannels;
        }
        return selectedChannels;
    }

    /**
     * Runs the same query as getSelectedChannels but never rewrites the table and returns null
     * when no selected rows exist, which initChannels uses to decide on a rebuild.
     */
    public List<ChannelItem> getSavedChannels() {
        List<ChannelItem> savedChannels = null;
        List<Map<String, String>> channels = this.channelDao.query(
                "selected= ?", new String[] { "1" });
        if ((channels != null) && (!channels.isEmpty()) && (channels.size() > 0)) {
            this.hasSavedChannels = true;
            int i = channels.size();
            savedChannels = new ArrayList<ChannelItem>();
            for (int j = 0; j < i; j++) {
                ChannelItem channelItem = new ChannelItem();
                channelItem.setId(Integer.valueOf(channels.get(j).get("id")).intValue());
                channelItem.setName(channels.get(j).get("name"));
                channelItem.setOrderId(Integer.valueOf(channels.get(j)
                        .get("orderId")).intValue());
                channelItem.setSelected(Integer.valueOf(channels.get(j)
                        .get("selected")).intValue());
                Log.e("ChannelManage",
                        "getUserChannelFromDB channelItem ID:["
                                + channelItem.getId() + "]," + "Name:["
                                + channelItem.getName() + "], orderid:["
                                + channelItem.getOrderId() + "], select:["
                                + channelItem.getSelected() + "]");
                savedChannels.add(channelItem);
            }
        }
        return savedChannels;
    }

    public List<ChannelItem> getUnselectedChannels() {
        List<ChannelItem> unselectedChannels = new ArrayList<ChannelItem>();
        List<Map<String, String>> channels = this.channelDao.query(
                "selected= ?", new String[] { "0" });
        if ((channels != null) && (!channels.isEmpty()) && (channels.size() > 0)) {
            for (int i = 0; i < channels.size(); i++) {
                ChannelItem channelItem = new ChannelItem();
                channelItem.setId(Integer.valueOf(channels.get(i).get("id")).intValue());
                channelItem.setName(channels.get(i).get("name"));
                channelItem.setOrderId(Integer.valueOf(channels.get(i)
                        .get("orderId")).intValue());
                channelItem.setSelected(Integer.valueOf(channels.get(i)
                        .get("selected")).intValue());
                unselectedChannels.add(channelItem);
            }
        }
        else if (!this.hasSavedChannels)
            unselectedChannels = defaultOtherChannels;
        return unselectedChannels;
    }

    /**
     * Unlike getUnselectedChannels, returns null instead of an empty list or the defaults when
     * there are no unselected rows; initChannels treats null and empty alike.
     */
    private List<ChannelItem> getOtherChannelsFromDb() {
        List<ChannelItem> unselectChannels = null;
        List<Map<String, String>> channels = this.channelDao.query("selected= ?", new String[] { "0" });
        if ((channels != null) && (!channels.isEmpty()) && (channels.size() > 0)) {
            int channelSize = channels.size();
            unselectChannels = new ArrayList<ChannelItem>();
            for (int i = 0; i < channelSize; i++) {
                ChannelItem channelItem = new ChannelItem();
                channelItem.setId(Integer.valueOf(channels.get(i).get("id")).intValue());
                channelItem.setName(channels.get(i).get("name"));
                channelItem.setOrderId(Integer.valueOf(channels.get(i).get("orderId")).intValue());
                channelItem.setSelected(Integer.valueOf(channels.get(i).get("selected")).intValue());
                Log.e("ChannelManage", "getOtherChannelFromDB channelItem ID:[" + channelItem.getId() + "]," + "Name:[" + channelItem.getName() + "], orderid:["
                        + channelItem.getOrderId() + "], select:[" + channelItem.getSelected() + "]");
                unselectChannels.add(channelItem);
            }
        }
        return unselectChannels;
    }

    public void saveSelectedChannels(List<ChannelItem> channelItems) {
        // Overwrites each item's orderId with its list index from 0 and marks it selected before
        // inserting it, so the passed items themselves are changed.
        for (int i = 0; i < channelItems.size(); i++) {
            ChannelItem channelItem = channelItems.get(i);
            channelItem.setOrderId(i);
            channelItem.setSelected(1);
            this.channelDao.insert(channelItem);
        }
    }

    public void saveOtherChannels(List<ChannelItem> channelItems) {
        // Mirror of saveSelectedChannels for unselected rows: orderId becomes the list index and
        // selected becomes 0.
        for (int i = 0; i < channelItems.size(); i++) {
            ChannelItem channelItem = channelItems.get(i);
            channelItem.setOrderId(i);
            channelItem.setSelected(0);
            this.channelDao.insert(channelItem);
        }
    }

    private void resetChannels() {
        Log.d("deleteAll", "deleteAll");
        // The table is emptied before both default lists are written, selected ones first.
        clearChannels();
        saveSelectedChannels(defaultChannels);
        saveOtherChannels(defaultOtherChannels);
    }
}
