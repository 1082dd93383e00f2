/*
 * Drives the store's Buy button into the in-app web page and plays the page's load events by hand.
 * Each test opens a deal as a new user, captures the intent that Buy starts and builds
 * WebViewActivity from it with Robolectric. It then calls the shadow WebView's client directly to
 * simulate a visible commit, a failed link, a failed first load and the Back key. The assertions
 * look at the loading dialog, the WebView's visibility and the no-network message.
 */
package quarivik.jeeoplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.services.shopping.ServiceShoppingActivity;
import quarivik.jeeoplus.services.shopping.ServiceShoppingDetailActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Lists;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** The in-app web page (a product's Buy in the store). */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void buyOpensTheProductPageWhichShowsLoadingAndErrors() throws Exception {
        ServiceShoppingDetailActivity detail = openADeal();
        detail.findViewById(R.id.buyaction_id).performClick();
        // The intent is captured rather than followed, so the page can be built from it directly.
        Intent buy = Wait.nextStarted(detail);
        // setup() takes the activity through create, start and resume, which loads the URL and
        // shows the loading dialog checked below.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, buy).setup().get();

        assertEquals(page.getString(R.string.title_activity_shopping), page.getSupportActionBar().getTitle().toString());
        WebView web = page.findViewById(R.id.webview_id);
        // The page loads exactly the URL passed in the shoppingurl extra.
        assertEquals(buy.getStringExtra("shoppingurl"), shadowOf(web).getLastLoadedUrl());
        // The dialog showing now is the loading wait; it is kept so its dismissal can be checked.
        Dialog loading = Ui.dialog();
        // Under Robolectric no real page loads, so the client's callbacks are invoked by hand.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // the page shows: the wait is over
        client.onPageCommitVisible(web, buy.getStringExtra("shoppingurl"));
        // Committing the first page is enough to dismiss the wait and reveal the WebView.
        assertFalse(loading.isShowing());
        assertEquals(View.VISIBLE, web.getVisibility());

        // a link that fails to load: the message instead of the page
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host not found", "https://shopping.example/p/other");
        // The failing URL is a different link from the one first loaded, yet the WebView is still
        // hidden and the no-network text is shown.
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(Screen.shows(page, page.getString(R.string.error_no_network_connection)));

        // Back goes back a page while there is one
        shadowOf(web).setCanGoBack(true);
        // With back history faked, the Back key is handed to the page and becomes a goBack call.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Exactly one goBack call is made for one key press.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // Back on the first page ends the page's own process, so the product page shows again
        assertNotEquals(page.getPackageManager().getActivityInfo(detail.getComponentName(), 0).processName,
                page.getPackageManager().getActivityInfo(page.getComponentName(), 0).processName);
    }

    @Test
    public void aPageThatFailsToLoadKeepsTheNoNetworkMessage() throws Exception {
        ServiceShoppingDetailActivity detail = openADeal();
        detail.findViewById(R.id.buyaction_id).performClick();
        Intent buy = Wait.nextStarted(detail);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, buy).setup().get();
        WebView web = page.findViewById(R.id.webview_id);
        Dialog loading = Ui.dialog();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // the first load fails, then finishes: the wait is over and the message stays
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host not found", buy.getStringExtra("shoppingurl"));
        // The error comes first and the finish second. The finish must dismiss the loading dialog
        // but must not bring the WebView back.
        client.onPageFinished(web, buy.getStringExtra("shoppingurl"));
        assertFalse(loading.isShowing());
        assertEquals(View.GONE, web.getVisibility());
        // The no-network message survives the finish.
        assertTrue(Screen.shows(page, page.getString(R.string.error_no_network_connection)));
    }

    /** A new user opens the store from Services and taps the first deal: its product page. */
    private static ServiceShoppingDetailActivity openADeal() {
        // startFirstLogin with a fresh account, unlike the registered accounts used elsewhere.
        MainScreenActivity main = App.startFirstLogin(TestAccount.create("Asha"));
        Ui.skipWalkThrough();
        // The more tab leads to the services list, where the store appears as Shopping.
        main.findViewById(R.id.more_layout_id).performClick();
        Ui.tap(main, "Shopping");
        ServiceShoppingActivity shop = Wait.follow(main, ServiceShoppingActivity.class);
        // The deals list is read only after the store's main page has shown.
        Wait.until("the store's main page", () -> Screen.shows(shop, "Deals of the day"));
        RecyclerView deals = shop.findViewById(R.id.service_mainpage_deals_recyclerview_id);
        // Each row of the deals list holds its own nested list. The first row's first item is the
        // deal that is opened.
        RecyclerView dealItems = Lists.row(deals, 0).findViewById(R.id.service_mainpage_layout_scroll_recyclerview_id);
        Lists.row(dealItems, 0).findViewById(R.id.service_layout_id).performClick();
        return Wait.follow(shop, ServiceShoppingDetailActivity.class);
    }
}
