/*
 * Shared walkthrough support. It encodes per-screen show/hide flags as "id:state" strings for a
 * string-set preference and decodes them back. It also checks the stored walkthrough version at
 * start-up, routes a start request to the main-screen or chat helper, and builds the full-screen
 * dialog those helpers fill. The screen ids 1 and 2 serve both as keys of the state map and as
 * arguments to startWalkThrough.
 */
package quarivik.jeeoplus.walkthrough;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.core.JeeOPlusPreferences;

public abstract class WalkThroughHelper {
  public static final int WALKTHROUGH_VERSION_PUBLISH_STORY = 30;
  public static final int WALKTHROUGH_VERSION = 31;
  /**
   * A state string is the screen id, ':' and then 1 (show) or 0 (hide), for example "2:1".
   */
  private static final String STATE_SEPARATOR = ":";
  private static final int STATE_HIDE = 0;
  private static final int STATE_SHOW = 1;
  public static final String WALKTHROUGH_STEP_KEY_NAME = "walkthrough_step_id";

  public static final int WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY = 1;
  public static final int WALKTHROUGH_FOR_CHAT_ACTIVITY = 2;
  public static final int WALK_THROUGH_START = 1;
  public static final int WALK_THROUGH_STOP = 2;

  public static final int WALKTHROUGH_CURRENT_START = 1;
  public static final int WALKTHROUGH_CURRENT_STOP = 2;

  public final static byte HORIZONTAL_ALIGNMENT_NONE = 0;
  public final static byte HORIZONTAL_ALIGNMENT_LEFT = 1;
  public final static byte HORIZONTAL_ALIGNMENT_RIGHT = 2;
  public final static byte HORIZONTAL_ALIGNMENT_CENTER = 3;

  /**
   * Pairs the inflated content view with its dialog, so the screen helpers can find child views
   * and later dismiss the dialog.
   */
  public static class WalkThroughDialogInfo {
    public View alertView;
    public Dialog dialog;

    public WalkThroughDialogInfo(View _alertView, Dialog _dialog) {
      alertView = _alertView;
      dialog = _dialog;
    }
  }

  /**
   * Both screens start in the shown state: {"1:1", "2:1"}.
   */
  public static Set<String> getDefaultStepStates() {
    Set<String> states = new HashSet();
    states.add(Integer.toString(WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY) + STATE_SEPARATOR + Integer.toString(STATE_SHOW));
    states.add(Integer.toString(WALKTHROUGH_FOR_CHAT_ACTIVITY) + STATE_SEPARATOR + Integer.toString(STATE_SHOW));
    return states;
  }
  
  /**
   * Entries without ':' are skipped, and a non-numeric part throws NumberFormatException. Only a
   * state of exactly 1 counts as shown, so "2:5" maps to false. If an id appears twice, the entry
   * iterated last wins, and HashSet order is unspecified.
   */
  public static Map<Integer, Boolean>parseStepStates(Set<String> values) {
    Map<Integer, Boolean> states = new HashMap();
    for (String value : values) {
      int index = value.indexOf(STATE_SEPARATOR);
      if (index != -1) {
        int stepId = Integer.parseInt(value.substring(0, index));
        boolean state = (Integer.parseInt(value.substring(index + 1)) == STATE_SHOW);
        states.put(stepId, state);
      }
    }
    return states;
  }

  /**
   * Inverse of parseStepStates: {2=false} gives "2:0". A null map value would throw on unboxing in
   * the comparison.
   */
  public static Set<String> getStepStates(Map<Integer, Boolean> values) {
    Set<String> states = new HashSet();
    Set<Map.Entry<Integer, Boolean>> entrySet = values.entrySet();
    for (Map.Entry<Integer, Boolean> entry : entrySet) {
      String enabled = (entry.getValue() == true) ? Integer.toString(STATE_SHOW) : Integer.toString(STATE_HIDE);
      String value = entry.getKey().toString() + STATE_SEPARATOR + enabled;
      states.add(value);
    }
    return states;
  }

  public static void initializeWalkThroughState() {
    int version = JeeOPlusPreferences.getInt(JeeOPlusPreferences.WALKTHROUGH_VERSION);
    // If the stored version is -2 or below WALKTHROUGH_VERSION, only the current version is stored
    // and the full-walkthrough flag is not read. Otherwise the stored full-version flag is
    // applied. The step range 1 to 2 is set in both cases.
    if ((version == -2) || (version < WalkThroughHelper.WALKTHROUGH_VERSION)) {
      JeeOPlusPreferences.setInt(
        JeeOPlusPreferences.WALKTHROUGH_VERSION, WalkThroughHelper.WALKTHROUGH_VERSION);
    } else {
      boolean fullVersion = JeeOPlusPreferences.getBoolean(JeeOPlusPreferences.WALKTHROUGH_FULL_VERSION);
      JeeOPlusApplication.getInstance().setFullWalkThroughRequired(fullVersion);
    }
    JeeOPlusApplication.getInstance().setWalkThroughStepRange(
      WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY, WALKTHROUGH_FOR_CHAT_ACTIVITY);
  }

  public static void startWalkThrough(Context context, int walkThroughId, byte subStepId) {
    switch (walkThroughId) {
      case WalkThroughHelper.WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY:
        WalkThroughMainScreenActivityHelper.startWalkThrough(context, subStepId);
        break;
      case WalkThroughHelper.WALKTHROUGH_FOR_CHAT_ACTIVITY:
        WalkThroughChatActivityHelper.startWalkThrough(context, subStepId);
        break;
      // Unknown ids start nothing.
      default:
        break;
    }
  }

  public static WalkThroughDialogInfo getWalkThroughDialogInfo(
    Context context, int layoutResId) {
    // With a null parent the root view's own layout params are not applied, so the window is sized
    // to fill the screen below. The dialog cannot be cancelled by back or by an outside touch, so
    // only the helpers' own dismiss calls close it.
    View alertView = LayoutInflater.from(context).inflate(layoutResId, null);
    Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
    dialog.setContentView(alertView);
    dialog.getWindow().setLayout(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setCancelable(false);
    return new WalkThroughDialogInfo(alertView, dialog);
  }
}
