package com.sellelix.snapemoji;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.utils.ui.ActionBarHelper;

import java.util.logging.Logger;

/**
 * The main screen: the tab content (MainActivityFragment, in the layout), the container that every
 * overlay page is added to (R.id.fragment_container), and the bottom tab bar. Tab positions: 0 趣图,
 * 1 表情, 2 制作, 3 我, 4 "+". Sets up the data layer, statistics and the image cache at start.
 */
public class MainActivity extends AppCompatActivity {

    public interface TabListener {
        void onTabSelected(int position);
    }

    public static final Logger logger = Logger.getLogger("MainActivity");

    private static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    private TabListener tabListener;
    private ViewGroup bottomBar;
    private ActionBarHelper actionBarHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        AppSettings.getInstance().init(this);
        Statistics.getInstance().setContext(getApplicationContext());
        Statistics.getInstance().loadShareSettings();
        MyImageManage.getInstance().setContext(getApplicationContext());
        DataLayer.getInstance().setup(this);
        com.sellelix.snapemoji.utils.WeiboShareManager.getInstance().initWeibo(this);
        actionBarHelper = new ActionBarHelper(this);
        setContentView(R.layout.activity_main);

        bottomBar = (ViewGroup) findViewById(R.id.bottom_bar);
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            final int position = i;
            bottomBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(position);
                }
            });
        }
        bottomBar.getChildAt(0).setSelected(true);
    }

    /**
     * Positions 0 to 3 become the selected tab; 4 ("+") only reports the tap.
     */
    void selectTab(int position) {
        if (position < 4) {
            for (int i = 0; i < 4; i++) {
                bottomBar.getChildAt(i).setSelected(i == position);
            }
        }
        if (tabListener != null) {
            tabListener.onTabSelected(position);
        }
    }

    public void setTabListener(TabListener listener) {
        this.tabListener = listener;
    }

    public void setBottomBarVisible(boolean visible) {
        bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isBottomBarVisible() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    public void setSupportToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public ActionBarHelper getActionBarHelper() {
        return actionBarHelper;
    }

    public ActionBarHelper getTopBar() {
        return actionBarHelper;
    }

    /**
     * The pages that show a back arrow on their toolbar are on the back stack: the arrow goes back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
