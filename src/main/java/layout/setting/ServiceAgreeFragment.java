/*
 * Shows the privacy page in a JavaScript-enabled WebView under a toolbar with an up arrow; show()
 * stacks a new instance onto MainActivity's fragment container with a fade.
 */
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

public class ServiceAgreeFragment extends Fragment {
    private Toolbar toolbar;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getActivity() must be a MainActivity, because the toolbar is installed through its
        // setSupportToolbar.
        MainActivity context = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.setting_service_agree, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.service_agree_content_toolbar);
        context.setSupportToolbar(toolbar);
        context.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // bringToFront raises the view within its parent's drawing order, so it is drawn over
        // sibling screens in the shared container.
        view.bringToFront();

        webView = (WebView) view.findViewById(R.id.service_agree_content);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        // The address comes from AppSettings.getPrivacyUrl(); when it is null or empty, a fixed
        // fallback page is loaded instead.
        String privacyUrl = AppSettings.getInstance().getPrivacyUrl();

        if (TextUtils.isEmpty(privacyUrl)) {
            privacyUrl = "http://www.stickerapp.example/privacy.htm";
        }

        webView.loadUrl(privacyUrl);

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
            ServiceAgreeFragment serviceAgreeFragment = new ServiceAgreeFragment();
            String title = "serviceagreement" + System.currentTimeMillis();
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.fragment_container, serviceAgreeFragment, title).addToBackStack(title).commit();
        }
    }


}
