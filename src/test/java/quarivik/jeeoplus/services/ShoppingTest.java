/*
 * Exercises the shopping feature over the app's XMPP connection: store pages load through fetches
 * sent on it, and a shared product goes out on it as an encrypted chat message. openShopping opens
 * the store and waits for its main page. leaveElectronicsWhileItLoads holds one outgoing fetch in
 * a packet interceptor to order that fetch against the back key, and names() reads the first text
 * of each list row. The tests cover buying and sharing a deal, walking the options down to one
 * brand's products, reloading option pages after a reset, and leaving an option while its fetch
 * fails or finishes.
 */
package quarivik.jeeoplus.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.WebViewActivity;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.services.shopping.ServiceShopping;
import quarivik.jeeoplus.services.shopping.ServiceShoppingActivity;
import quarivik.jeeoplus.services.shopping.ServiceShoppingDetailActivity;
import quarivik.jeeoplus.services.shopping.ServiceShoppingFilterListActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Lists;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/** Shopping (the services tab's Shopping tile): the store's main page, its options and lists, a product, buying and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {

    /**
     * "Deals of the day" is the text taken to mean that the store's main page has loaded.
     */
    private static ServiceShoppingActivity openShopping(MainScreenActivity main) {
        main.findViewById(R.id.more_layout_id).performClick();
        Ui.tap(main, "Shopping");
        ServiceShoppingActivity shop = Wait.follow(main, ServiceShoppingActivity.class);
        Wait.until("the store's main page", () -> Screen.shows(shop, "Deals of the day"));
        return shop;
    }

    /**
     * Opens Electronics and goes back to the store's main page while its options load: its fetch,
     * held as it is sent, fails to send once the user has gone back, or else ends and the user
     * goes back before the options reach the screen.
     */
    private static void leaveElectronicsWhileItLoads(ServiceShoppingActivity shop, boolean sendFails) throws Exception {
        // The latch is counted down by the test thread; until then the interceptor blocks
        // whichever thread is sending the held packet.
        CountDownLatch release = new CountDownLatch(1);
        // A one-element array lets the lambda record the sending thread, since a lambda can only
        // capture effectively final locals.
        Thread[] fetch = new Thread[1];
        PacketInterceptor held = packet -> {
            fetch[0] = Thread.currentThread();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears, so the
                // sending thread still sees it.
                Thread.currentThread().interrupt();
            }
            // With sendFails the interceptor throws once released, so the held fetch ends with an
            // exception on its sending thread instead of finishing normally.
            if (sendFails) {
                throw new IllegalStateException("not sent");
            }
        };
        XMPPConnection connection = JeeOPlusConnection.getInstance().getConnection();
        // Only packets whose XML contains this id element are held; every other packet passes
        // through untouched.
        connection.addPacketInterceptor(held, packet -> packet.toXML().contains("<id>101,3,5</id>"));
        try {
            Ui.tap(shop, "Electronics");
            // Once the thread is recorded the fetch is parked inside the interceptor, so the back
            // key can be placed before or after its release.
            Wait.until("the options' fetch", () -> fetch[0] != null);
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            if (sendFails) {
                // In the failing case the user has already left the option when the send throws.
                shop.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            }
            release.countDown();
            // Joins with the wait timeout so the fetch has finished, or the timeout has passed,
            // before the succeeding case presses back.
            fetch[0].join(Wait.TIMEOUT);
            if (!sendFails) {
                shop.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            }
        } finally {
            // Removed in finally so that later packets are never held, even when a wait above
            // fails.
            connection.removePacketInterceptor(held);
        }
    }

    /** The first names of the rows of a list. */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (List<String> row : Lists.rows(list)) {
            names.add(row.get(0));
        }
        return names;
    }

    @Test
    public void dealOfTheDayBoughtAndSharedIntoAChat() throws Exception {
        Peer ravi = Peer.register("Ravi");
        TestAccount asha = TestAccount.create("Asha");
        MainScreenActivity main = App.startFirstLogin(asha);
        Ui.skipWalkThrough();
        ravi.addToPhoneBook(asha);
        // Ravi must be in Asha's roster before the share, since the contact picker lists roster
        // entries.
        Wait.until("Ravi among Asha's contacts", () -> JeeOPlusHelper.getRosterInfo(ravi.account.jid()) != null);
        // registration asks for the user's invite code, which the store's links carry
        JeeOPlusHelper.fetchRewardsInviteCode();
        Wait.until("the invite code", () -> JeeOPlusPreferences.getString("invite_code") != null);
        ServiceShoppingActivity shop = openShopping(main);
        assertTrue(Screen.texts(shop).containsAll(Arrays.asList("Electronics", "Fashion", "Books", "Books for the weekend")));

        RecyclerView deals = shop.findViewById(R.id.service_mainpage_deals_recyclerview_id);
        RecyclerView dealItems = Lists.row(deals, 0).findViewById(R.id.service_mainpage_layout_scroll_recyclerview_id);
        // The first deals row holds four products in its horizontal list.
        assertEquals(4, dealItems.getAdapter().getItemCount());
        // The row's action text must not use the theme's primary colour.
        assertNotEquals(shop.getResources().getColor(CoreHelper.obtainStyledAttribute(shop, R.attr.colorPrimary)),
                ((TextView) Lists.row(deals, 0).findViewById(R.id.categoryaction_id)).getCurrentTextColor());
        View first = Lists.row(dealItems, 0);
        String product = ((TextView) first.findViewById(R.id.categorylabel_id)).getText().toString();
        first.findViewById(R.id.service_layout_id).performClick();
        ServiceShoppingDetailActivity detail = Wait.follow(shop, ServiceShoppingDetailActivity.class);
        RecyclerView sections = detail.findViewById(R.id.service_mainpage_recyclerview_id);
        // The detail page needs at least three sections: the product, "Similar" and "Shop by
        // price".
        Wait.until("similar products", () -> sections.getAdapter().getItemCount() >= 3);
        List<String> similar = Screen.texts(Lists.row(sections, 1));
        assertEquals(similar.toString(), "Similar", similar.get(0));
        // The similar products must not include the product being viewed.
        assertTrue(similar.toString(), !similar.contains(product));
        assertEquals("Shop by price", Screen.texts(Lists.row(sections, 2)).get(0));

        detail.findViewById(R.id.buyaction_id).performClick();
        Intent buy = Wait.nextStarted(detail);
        assertEquals(WebViewActivity.class.getName(), buy.getComponent().getClassName());
        assertTrue(buy.getStringExtra("shoppingurl"), buy.getStringExtra("shoppingurl")
                .matches("https://shopping\\.example/p/[a-z0-9-]+\\?region=in&subtrackid=" + JeeOPlusPreferences.getString("invite_code")));

        // share the product with Ravi: it goes to him as a shopping message in their chat
        Lists.row(sections, 0).findViewById(R.id.service_share_id).performClick();
        ServiceCommonSharingActivity picker = Wait.follow(detail, ServiceCommonSharingActivity.class);
        // no contact chosen yet: nothing to share with
        picker.findViewById(R.id.service_share_id).performClick();
        Ui.settle();
        // Tapping share with no contact chosen must leave the picker open.
        assertTrue(!picker.isFinishing());
        Ui.tap(picker, "Ravi");
        picker.findViewById(R.id.service_share_id).performClick();
        Wait.until("the contact chosen", picker::isFinishing);
        // The picker's result code and intent are handed to the detail page by hand, which then
        // opens the chat with the chosen contact.
        org.robolectric.Shadows.shadowOf(detail).receiveResult(picker.getIntent(), org.robolectric.Shadows.shadowOf(picker).getResultCode(),
                org.robolectric.Shadows.shadowOf(picker).getResultIntent());
        ChatActivity chat = Wait.follow(detail, ChatActivity.class);
        assertEquals(ravi.account.jid(), chat.getIntent().getStringExtra("to"));
        // Ravi's side waits for a message whose packet id starts with the shopping product prefix.
        Message shared = ravi.next("the shared product", m -> m.getPacketID() != null && m.getPacketID().startsWith("JeeOPlusServiceShoppingProduct"));
        // what he receives is the product itself, as his app reads it
        ServiceShopping.SharingShoppingData item = ServiceShopping.getProductsShoppingData(JeeOPlusCrypto.getInstance().decrypt(shared.getBody()));
        assertEquals(product, item.mData.getLabel());
    }

    @Test
    public void optionsLeadToABrandsProducts() {
        MainScreenActivity main = App.startFirstLogin(TestAccount.create("Asha"));
        Ui.skipWalkThrough();
        ServiceShoppingActivity shop = openShopping(main);
        Ui.tap(shop, "Electronics");
        // the label under the image has the height of its text in the square cell
        TextView mobiles = Wait.forValue("the options", () -> Ui.find(shop.getWindow().getDecorView(), "Mobiles"));
        // The label's height must be at least its text layout's height, so the text is not
        // clipped.
        assertTrue(mobiles.getHeight() + " px", mobiles.getHeight() >= mobiles.getLayout().getHeight());
        Ui.tap(shop, "Mobiles");
        Wait.until("the brands of mobiles", () -> Screen.shows(shop, "Top brands"));
        // Each brand is shown with its product count in parentheses.
        assertTrue(Screen.texts(shop).containsAll(Arrays.asList("Nova", "(2)", "Orbit", "(1)")));
        Ui.tap(shop, "Nova");
        ServiceShoppingFilterListActivity nova = Wait.follow(shop, ServiceShoppingFilterListActivity.class);
        RecyclerView list = nova.findViewById(R.id.service_mainpage_recyclerview_id);
        Wait.until("Nova's products", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Nova X1 (6 GB, 128 GB)", "Nova X1 Pro (8 GB, 256 GB)"), names(list));
    }

    @Test
    public void optionPagesLoadAgainWhenResetAndSetAgain() {
        MainScreenActivity main = App.startFirstLogin(TestAccount.create("Asha"));
        Ui.skipWalkThrough();
        ServiceShoppingActivity shop = openShopping(main);
        Ui.tap(shop, "Electronics");
        Wait.until("the options", () -> Screen.shows(shop, "Mobiles"));
        // the store resets a page and sets it again: it loads again
        ServiceNavigationAction options = (ServiceNavigationAction) shop.getSupportFragmentManager().findFragmentByTag("0");
        options.resetData();
        options.setData();
        Wait.until("the options again", () -> Screen.shows(shop, "Mobiles"));
        Ui.tap(shop, "Mobiles");
        Wait.until("the brands of mobiles", () -> Screen.shows(shop, "Top brands"));
        ServiceNavigationAction brands = (ServiceNavigationAction) shop.getSupportFragmentManager().findFragmentByTag("1");
        brands.resetData();
        brands.setData();
        Wait.until("the brands again", () -> Screen.shows(shop, "Top brands"));
    }

    @Test
    public void leavingAnOptionWhoseFetchFails() throws Exception {
        MainScreenActivity main = App.startFirstLogin(TestAccount.create("Asha"));
        Ui.skipWalkThrough();
        ServiceShoppingActivity shop = openShopping(main);
        leaveElectronicsWhileItLoads(shop, true);
        // Back on the main page, the options of the left category must not appear once its failed
        // fetch ends.
        Wait.until("the store's main page", () -> Screen.shows(shop, "Deals of the day") && !Screen.shows(shop, "Mobiles"));
    }

    @Test
    public void leavingAnOptionAsItsFetchEnds() throws Exception {
        MainScreenActivity main = App.startFirstLogin(TestAccount.create("Asha"));
        Ui.skipWalkThrough();
        ServiceShoppingActivity shop = openShopping(main);
        leaveElectronicsWhileItLoads(shop, false);
        // The same check with the fetch finishing before the back key: its options must not reach
        // the main page.
        Wait.until("the store's main page", () -> Screen.shows(shop, "Deals of the day") && !Screen.shows(shop, "Mobiles"));
    }
}
