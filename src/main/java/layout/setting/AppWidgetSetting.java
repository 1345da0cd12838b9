package layout.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.service.EmojiAppWidgetService;

/**
 * Entry points to the floating widget from the share pages' guide dialogs and the widget settings.
 */
public class AppWidgetSetting {

    /**
     * Turns the floating widget on, as the settings switch does: the stored setting, then the
     * service.
     */
    public void open(Context context) {
        AppSettings.getInstance().setConfig("AppWidget_open", "true");
        context.startService(new Intent(context, EmojiAppWidgetService.class));
    }

    /**
     * Opens the floating widget settings page.
     */
    public void show(Context context) {
        AppWidgetSettingFragment.show();
    }

    /**
     * Opens the system page where the app is allowed to show the widget over other apps.
     */
    public void showGuide(Context context) {
        context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())));
    }
}
