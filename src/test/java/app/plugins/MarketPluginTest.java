/*
 * Checks toMarket on the market channel. When no app handles market: links, it answers false. Once
 * one is installed, it answers true and starts a view intent for this app's details page.
 */
package app.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;

import base.ui.host.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketPluginTest {
    static final String CHANNEL = "com.belribex.commons/market";

    @Test
    public void toMarketOpensTheStorePageOrAnswersFalseWithoutStore() {
        Dart dart = new Dart();
        assertEquals(false, dart.call(CHANNEL, "toMarket", null).value);

        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        // Registers an activity for ACTION_VIEW with the market scheme, so the store intent now
        // resolves.
        dart.installActivity("com.android.vending", "com.android.vending.Details", filter);
        assertEquals(true, dart.call(CHANNEL, "toMarket", null).value);
        Intent opened = shadowOf(dart.activity).getNextStartedActivity();
        // The page is addressed by this app's package id in the details query.
        assertEquals("market://details?id=com.belribex.app", opened.getDataString());
    }
}
