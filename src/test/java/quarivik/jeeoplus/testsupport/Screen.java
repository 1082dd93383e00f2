package quarivik.jeeoplus.testsupport;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What a screen shows. */
public final class Screen {

    private Screen() {
    }

    /** The texts of the shown text views (labels, fields, buttons) in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        addTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        addTexts(view, texts);
        return texts;
    }

    /** True when a shown text view of the screen has this text. */
    public static boolean shows(Activity activity, CharSequence text) {
        return texts(activity).contains(text.toString());
    }

    /** Waits until the screen shows the text; the failure names what it shows instead. */
    public static void waitFor(Activity activity, String text) {
        try {
            Wait.until("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> shows(activity, text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; it shows " + texts(activity), e);
        }
    }

    /** The user taps the shown item with this text (the nearest clickable view holding it). */
    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** As {@link #click(Activity, String)}, within a view such as a dialog's or a list's. */
    public static void click(View root, String text) {
        View view;
        try {
            view = Wait.forValue("\"" + text + "\" to be shown", () -> find(root, text));
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" shown; shown: " + texts(root), e);
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                // a list row: the list tells its item click listener
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The dialog shown last and still showing (an alert, a bottom sheet, a picker), once it is there. */
    public static android.app.Dialog latestDialog() {
        return Wait.forValue("a dialog", () -> {
            List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).isShowing()) {
                    return shown.get(i);
                }
            }
            return null;
        });
    }

    /** The user taps the item with this text in the dialog shown last. */
    public static void clickInDialog(String text) {
        click(latestDialog().getWindow().getDecorView(), text);
    }

    /** The texts the dialog shown last shows. */
    public static List<String> dialogTexts() {
        return texts(latestDialog().getWindow().getDecorView());
    }

    /** True when the view has room on screen: laid out with a width and a height, inside its parent's bounds. */
    public static boolean hasRoom(View view) {
        View parent = (View) view.getParent();
        return view.getWidth() > 0 && view.getHeight() > 0 && view.getLeft() >= 0 && view.getTop() >= 0
                && view.getRight() <= parent.getWidth() && view.getBottom() <= parent.getHeight();
    }

    /** The shown text view with this text, or null. */
    public static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void addTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addTexts(group.getChildAt(i), texts);
            }
        }
    }
}
