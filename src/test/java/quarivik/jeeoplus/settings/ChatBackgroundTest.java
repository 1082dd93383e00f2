/*
 * Checks the chat background setting end to end. The background row of chat settings offers a
 * source in a dialog. Each test builds the screen chat settings started from the exact intent it
 * launched, drives it, then hands its result back through the activity shadow, since these
 * Robolectric activities are built separately. The file path stored under CHAT_BACKGROUND_FILE is
 * what the chat screen then draws. A null path gives the plain colour background.
 */
package quarivik.jeeoplus.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** The chat background (chat settings): from the online gallery, the phone's gallery, or none. */
@RunWith(RobolectricTestRunner.class)
public class ChatBackgroundTest {

    /**
     * Picks a background from the online gallery, sees it in a chat, checks the gallery's marks,
     * then goes back to no background.
     */
    @Test
    public void backgroundFromTheOnlineGallery() {
        TestAccount meera = TestAccount.create("Meera");
        Peer ravi = Peer.register("Ravi");
        MainScreenActivity main = App.startLoggedIn(meera);
        Ui.skipWalkThrough();
        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);
        Ui.tap(settings, settings.getString(R.string.chat_settings));
        SettingsChatSettingActivity chatSettings = Wait.follow(settings, SettingsChatSettingActivity.class);

        Ui.tap(chatSettings, chatSettings.getString(R.string.settings_background));
        // Permissions are accepted before the source dialog is used; openGallery later does not
        // accept them again.
        App.acceptPermissions(chatSettings);
        Ui.tap(Ui.dialog(), chatSettings.getString(R.string.image_gallery));
        Intent galleryIntent = Wait.nextStarted(chatSettings);
        // The gallery is built from the intent chat settings started, so that same intent can be
        // matched by receiveResult below.
        SettingsImageGalleryActivity gallery = Robolectric.buildActivity(SettingsImageGalleryActivity.class, galleryIntent).setup().get();
        GridView grid = gallery.findViewById(R.id.gridview_id);
        // The adapter is checked for null first, as the grid may not have one yet when the wait
        // begins.
        Wait.until("the three backgrounds listed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);

        // Position 1 is the second background, which the assertion below shows is saved as
        // bg2.png.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        gallery.findViewById(R.id.ok_button_id).performClick();
        // The download counts as finished once the gallery finishes itself, checked after each
        // round of pending work.
        Wait.until("downloaded", () -> { Ui.settle(); return gallery.isFinishing(); });
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The result goes back to chat settings with the original intent, the OK code and the
        // gallery's own result data.
        shadowOf(chatSettings).receiveResult(galleryIntent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        Ui.settle();
        assertTrue(Screen.shows(chatSettings, chatSettings.getString(R.string.chat_background_saved)));
        String file = JeeOPlusPreferences.getString(JeeOPlusPreferences.CHAT_BACKGROUND_FILE);
        assertTrue(file, file.endsWith("bg2.png"));

        // the chat shows it
        ravi.sendText(meera, "Hi");
        Ui.tap(main, "Hi");
        ChatActivity chat = Wait.follow(main, ChatActivity.class);
        // The chat layout's background must be a BitmapDrawable here. sameAs then compares its
        // pixels with the saved file decoded again.
        Bitmap shown = ((BitmapDrawable) chat.findViewById(R.id.chat_layout_id).getBackground()).getBitmap();
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(file)));
        chat.finish();

        // the gallery again: the downloaded one first (a tick when chosen), then the others (a download mark)
        SettingsImageGalleryActivity again = openGallery(chatSettings);
        GridView grid2 = again.findViewById(R.id.gridview_id);
        Wait.until("the three backgrounds listed", () -> grid2.getAdapter() != null && grid2.getAdapter().getCount() == 3);
        // After download, position 0 holds the downloaded background and shows a tick when
        // selected; position 1 still shows the download mark.
        assertEquals(R.drawable.check_white, markOf(grid2, 0));
        assertEquals(R.drawable.file_download_white_24, markOf(grid2, 1));
        again.finish();

        // none: the chat shows the plain background again
        Ui.tap(chatSettings, chatSettings.getString(R.string.settings_background));
        Ui.tap(Ui.dialog(), chatSettings.getString(R.string.none));
        // Choosing none sets the stored path to null, not the empty string.
        assertNull(JeeOPlusPreferences.getString(JeeOPlusPreferences.CHAT_BACKGROUND_FILE));
        Ui.tap(main, "Hi");
        chat = Wait.follow(main, ChatActivity.class);
        // A ColorDrawable background means the chat fell back to the plain colour.
        assertTrue(chat.findViewById(R.id.chat_layout_id).getBackground() instanceof ColorDrawable);
    }

    /**
     * Covers a cancelled pick, then a real pick through the preview, checking the saved image's
     * size.
     */
    @Test
    public void backgroundFromThePhonesGalleryFramedInThePreview() throws Exception {
        TestAccount meera = TestAccount.create("Meera");
        MainScreenActivity main = App.startLoggedIn(meera);
        Ui.skipWalkThrough();
        // a photo in the phone's gallery, larger than the screen
        int width = JeeOPlusPreferences.getInt("activity_width");
        int height = JeeOPlusPreferences.getInt("activity_height");
        File photo = new File(main.getExternalFilesDir(null), "beach.png");
        Bitmap big = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_8888);
        // A solid fill is enough, since only the saved image's size and the photo's presence are
        // checked.
        big.eraseColor(Color.rgb(30, 144, 255));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);
        Ui.tap(settings, settings.getString(R.string.chat_settings));
        SettingsChatSettingActivity chatSettings = Wait.follow(settings, SettingsChatSettingActivity.class);
        // the gallery left without a pick: nothing changes
        Ui.tap(chatSettings, chatSettings.getString(R.string.settings_background));
        App.acceptPermissions(chatSettings);
        Ui.tap(Ui.dialog(), chatSettings.getString(R.string.gallery));
        // A cancelled pick with no data must start no further screen and leave no stored path.
        shadowOf(chatSettings).receiveResult(Wait.nextStarted(chatSettings), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(chatSettings).getNextStartedActivity());
        assertNull(JeeOPlusPreferences.getString(JeeOPlusPreferences.CHAT_BACKGROUND_FILE));

        Ui.tap(chatSettings, chatSettings.getString(R.string.settings_background));
        Ui.tap(Ui.dialog(), chatSettings.getString(R.string.gallery));
        Intent pick = Wait.nextStarted(chatSettings);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result data is a file Uri pointing at the photo written above.
        shadowOf(chatSettings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // A successful pick starts the preview screen; it is built from that intent and confirmed
        // with OK.
        Intent previewIntent = Wait.nextStarted(chatSettings);
        SettingsBackgroundPreview preview = Robolectric.buildActivity(SettingsBackgroundPreview.class, previewIntent).setup().get();
        preview.findViewById(R.id.ok_button_id).performClick();
        assertTrue(preview.isFinishing());
        // The preview's own result code and intent are handed back to chat settings unchanged.
        shadowOf(chatSettings).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        Ui.settle();
        assertTrue(Screen.shows(chatSettings, chatSettings.getString(R.string.chat_background_saved)));
        Bitmap saved = BitmapFactory.decodeFile(JeeOPlusPreferences.getString(JeeOPlusPreferences.CHAT_BACKGROUND_FILE));
        // The saved image has exactly the stored screen size, half the photo's size each way.
        assertEquals(width, saved.getWidth());
        assertEquals(height, saved.getHeight());
        assertTrue("the picked photo kept", photo.exists());
    }

    /**
     * Reopens the online gallery from the background row and builds it from the intent chat
     * settings started.
     */
    private static SettingsImageGalleryActivity openGallery(SettingsChatSettingActivity chatSettings) {
        Ui.tap(chatSettings, chatSettings.getString(R.string.settings_background));
        Ui.tap(Ui.dialog(), chatSettings.getString(R.string.image_gallery));
        return Robolectric.buildActivity(SettingsImageGalleryActivity.class, Wait.nextStarted(chatSettings)).setup().get();
    }

    /** Selects a background of the gallery and returns the mark it then shows (downloaded or not). */
    private static int markOf(GridView grid, int position) {
        // The click selects the row. A fresh view is then made for that position, so its mark
        // reflects the adapter's state after the selection, and the drawable's source resource id
        // is what is returned.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        ImageView mark = grid.getAdapter().getView(position, null, grid).findViewById(R.id.image_download_id);
        return shadowOf(mark.getDrawable()).getCreatedFromResId();
    }
}
