package quarivik.jeeoplus.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.testsupport.Screen;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;
import quarivik.jeeoplus.walkthrough.WalkThroughHelper;

/** The chat screen and the chat list as the user works them. */
final class ChatScreen {

    private static final Map<ChatActivity, ActivityController<ChatActivity>> sOpen = new WeakHashMap<>();

    private ChatScreen() {
    }

    /** Taps the chat list's row that shows the text and follows it into the chat. */
    static ChatActivity openFromChatList(MainScreenActivity main, String rowText) {
        RecyclerView list = main.findViewById(R.id.listview_id);
        View row = Wait.forValue("a chat list row showing \"" + rowText + "\"", () -> {
            layout(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Screen.texts(list.getChildAt(i)).contains(rowText)) {
                    return list.getChildAt(i);
                }
            }
            return null;
        });
        row.findViewById(R.id.chat_panel_id).performClick();
        return open(main);
    }

    /**
     * Follows the chat screen the activity starts. Its walkthrough (the settings helper's job) is
     * taken as seen, as for a user who went through it once.
     */
    static ChatActivity open(Activity from) {
        JeeOPlusApplication.getInstance().resetWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_CHAT_ACTIVITY);
        Intent intent = Wait.nextStarted(from);
        if (!ChatActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError(from.getClass().getSimpleName() + " started " + intent + ", not the chat");
        }
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        sOpen.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** Back out of the chat: it closes, and the system ends it. */
    static void back(ChatActivity chat) {
        chat.onBackPressed();
        settle();
        ActivityController<ChatActivity> controller = sOpen.remove(chat);
        if (chat.isFinishing() && controller != null) {
            controller.pause().stop().destroy();
        }
        settle();
    }

    /** The storage permission the user gave when signing up (received files need it). */
    static void allowStorage() {
        shadowOf(JeeOPlusApplication.getInstance()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static void settle() {
        Ui.settle();
    }

    /** The shown texts of each message row, joined by " | ". */
    static List<String> rows(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.chat_recyclerview_id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(String.join(" | ", Screen.texts(row(chat, i))));
        }
        return rows;
    }

    /** The row at the position as the list shows it. */
    @SuppressWarnings("unchecked")
    static View row(ChatActivity chat, int position) {
        RecyclerView list = chat.findViewById(R.id.chat_recyclerview_id);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The position of the last row showing the text. */
    static int position(ChatActivity chat, String text) {
        return Wait.forValue("a message showing \"" + text + "\"", () -> {
            List<String> rows = rows(chat);
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (rows.get(i).contains(text)) {
                    return i;
                }
            }
            return null;
        });
    }

    static int count(ChatActivity chat) {
        return ((RecyclerView) chat.findViewById(R.id.chat_recyclerview_id)).getAdapter().getItemCount();
    }

    /** The row shows the progress of its upload. */
    static boolean showsProgress(View row) {
        return row.findViewById(R.id.chat_message_progress_id).getVisibility() == View.VISIBLE;
    }

    /** The row shows a picture (media, sticker, map, contact image). */
    static boolean showsMedia(View row) {
        View media = row.findViewById(R.id.chat_message_media_layout_id);
        return media != null && media.getVisibility() == View.VISIBLE;
    }

    /** Types the text into the message field (after what it holds). */
    static void type(ChatActivity chat, String text) {
        EditText field = chat.findViewById(R.id.chat_edit_text);
        field.getText().insert(field.getSelectionEnd() < 0 ? field.length() : field.getSelectionEnd(), text);
    }

    /** Types the text and taps send. */
    static void send(ChatActivity chat, String text) {
        type(chat, text);
        chat.findViewById(R.id.chat_send_id).performClick();
        settle();
    }

    /** The tick of a sent message: "pending", "sent", "delivered" or "displayed". */
    static String tick(ChatActivity chat, int position) {
        ImageView tick = row(chat, position).findViewById(R.id.chat_message_notification_id);
        Drawable drawable = tick.getDrawable();
        if (!(drawable instanceof LayerDrawable)) {
            // the pending clock is greyed, the single check is not
            return drawable.getColorFilter() == null ? "sent" : "pending";
        }
        int colour = ((PorterDuffColorFilter) ((LayerDrawable) drawable).getDrawable(0).getColorFilter()).getColor();
        return colour == chat.getResources().getColor(R.color.color_darkgrey) ? "delivered" : "displayed";
    }

    /** Long-presses the message and taps the option of its menu. */
    static void messageOption(ChatActivity chat, int position, String option) {
        RecyclerView list = chat.findViewById(R.id.chat_recyclerview_id);
        list.scrollToPosition(position);
        layout(list);
        list.getLayoutManager().findViewByPosition(position).findViewById(R.id.chat_message_text_id).performLongClick();
        Screen.clickInDialog(option);
        settle();
    }

    /** Taps the message (its picture, else its text). */
    static void tapMessage(ChatActivity chat, int position) {
        RecyclerView list = chat.findViewById(R.id.chat_recyclerview_id);
        list.scrollToPosition(position);
        layout(list);
        View row = list.getLayoutManager().findViewByPosition(position);
        View picture = row.findViewById(R.id.chat_message_image_id);
        (showsMedia(row) && picture.getVisibility() == View.VISIBLE ? picture : row.findViewById(R.id.chat_message_text_id)).performClick();
        settle();
    }

    /** Taps the item at the index of the chat tools grid shown (emoticons, stickers). */
    static void tapTool(ChatActivity chat, int index) {
        RecyclerView grid = Wait.forValue("a chat tools grid", () -> shownGrid(chat.findViewById(R.id.chat_tools_framelayout_id)));
        layout(grid);
        grid.getChildAt(index).performClick();
        settle();
    }

    /** The intent the screen started, answered with the result. */
    static Intent answer(Activity from, int resultCode, Intent result) {
        Intent started = Wait.nextStarted(from);
        shadowOf(from).receiveResult(started, resultCode, result);
        settle();
        return started;
    }

    private static RecyclerView shownGrid(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof RecyclerView && view.getClass() == RecyclerView.class && ((RecyclerView) view).getAdapter() != null
                && ((RecyclerView) view).getAdapter().getClass().getName().contains("ChatToolsGridFragment")) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView grid = shownGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    /** The first shown view of the type under the view. */
    static <T extends View> T shown(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = shown(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void layout(View view) {
        int width = view.getWidth() > 0 ? view.getWidth() : 320;
        int height = view.getHeight() > 0 ? view.getHeight() : 470;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + width, view.getTop() + height);
    }
}
