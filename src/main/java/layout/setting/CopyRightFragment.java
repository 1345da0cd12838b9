package layout.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.mode.AppSettings;

public class CopyRightFragment extends Fragment {


    private final String tag = "CopyRightFragment";
    private Toolbar toolbar;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getActivity() must be a MainActivity, because the toolbar is installed through its
        // setSupportToolbar.
        MainActivity context = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.setting_copyright, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.copyright_toolbar);
        context.setSupportToolbar(toolbar);
        context.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // bringToFront raises the view within its parent's drawing order, so it is drawn over
        // sibling screens in the shared container.
        view.bringToFront();
        webView = (WebView) view.findViewById(R.id.copyright_content);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        // The address comes from AppSettings; when it is null or empty, a fixed fallback page is
        // loaded instead.
        String copyrightUrl = AppSettings.getInstance().getCopyright();

        if (TextUtils.isEmpty(copyrightUrl)) {
            copyrightUrl = "http://www.stickerapp.example/copyrights.html";
        }

        webView.bringToFront();
        webView.loadUrl(copyrightUrl);

        return view;
    }

    /**
     * Nothing happens without a MainActivity instance. Otherwise a fresh fragment is added over
     * the current screen, with a back-stack entry named like its timestamped tag, so pressing back
     * removes it.
     */
    public static void show() {
        MainActivity context = MainActivity.getInstance();
        if (context != null) {
            FragmentManager fragmentManager = context.getSupportFragmentManager();
            CopyRightFragment copyRightFragment = new CopyRightFragment();
            String title = "copyrights" + System.currentTimeMillis();
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.fragment_container, copyRightFragment, title).addToBackStack(title).commit();
        }
    }
}
