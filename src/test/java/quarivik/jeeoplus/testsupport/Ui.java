package quarivik.jeeoplus.testsupport;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;

/** Taps on what a screen shows, as the user does. */
public final class Ui {

    private Ui() {
    }

    /** The shown text view with this text, or null. */
    public static TextView find(View root, CharSequence text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits until the text is shown and taps it: the row of a list that holds it, or else the view
     * itself or the nearest enclosing view that takes taps.
     */
    public static void tap(final View root, final CharSequence text) {
        View view = Wait.forValue("\"" + text + "\" shown", () -> {
            TextView shown = find(root, text);
            return shown != null || !tapListRow(root, text) ? shown : root;
        });
        if (view == root) {
            return;
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("\"" + text + "\" takes no tap");
    }

    /** Taps the row of a list under root that shows the text once scrolled to; false if none does. */
    private static boolean tapListRow(View root, CharSequence text) {
        if (root instanceof AdapterView && ((AdapterView<?>) root).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, (ViewGroup) list);
                if (find(row, text) != null) {
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    settle();
                    return true;
                }
            }
        } else if (root instanceof RecyclerView && ((RecyclerView) root).getAdapter() != null) {
            RecyclerView list = (RecyclerView) root;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                View row = list.getLayoutManager().findViewByPosition(i);
                if (row != null && find(row, text) != null) {
                    tap(row, text);
                    return true;
                }
            }
        } else if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tapListRow(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until the text is shown and long-presses it (the nearest enclosing view that takes long presses). */
    public static void longPress(View root, CharSequence text) {
        View view = Wait.forValue("\"" + text + "\" shown", () -> find(root, text));
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        settle();
    }

    public static void tap(Activity activity, CharSequence text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    public static void tap(Dialog dialog, CharSequence text) {
        tap(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Lets the screen answer a tap: what it posts runs, also what it posts for a moment later (a
     * dialog closes 50 to 200 ms after the choice shows, a button's animation ends).
     */
    public static void settle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The dialog shown last (an alert, a bottom sheet, the walkthrough). */
    public static Dialog dialog() {
        return Wait.forValue("a dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        });
    }

    /**
     * Goes through the main screen's walkthrough if it shows (it covers the screen on a first
     * start). After registering, its end opens the chat walkthrough and the dialog stays.
     */
    public static void skipWalkThrough() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        while (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.walkthrough_gotit_id) != null) {
            View gotIt = dialog.findViewById(R.id.walkthrough_gotit_id);
            // the step it leads to; -1 ends the walkthrough
            boolean last = Byte.valueOf((byte) -1).equals(gotIt.getTag());
            gotIt.performClick();
            settle();
            if (last) {
                break;
            }
        }
    }

    /** Opens an entry of the main screen's options menu ("Settings", "My profile") and the screen it starts. */
    public static <T extends Activity> T openFromMenu(MainScreenActivity main, String entry, Class<T> screen) {
        main.findViewById(R.id.common_toolbar_option_menu_id).performClick();
        tap(dialog(), entry);
        return Wait.follow(main, screen);
    }
}
