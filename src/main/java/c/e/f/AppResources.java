package c.e.f;

import com.belribex.app.R;

/**
 * Ids of the share platforms' app id strings (res/values/strings.xml).
 */
public class AppResources {
    public static final int qq_app_id = R.string.qq_app_id;
    public static final int wx_app_id = R.string.wx_app_id;
    public static final int sina_app_id = R.string.sina_app_id;
}
