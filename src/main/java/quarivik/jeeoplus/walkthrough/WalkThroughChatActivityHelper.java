/*
 * Drives the chat-screen walkthrough: a full-screen dialog with one "got it" control steps through
 * hints, and each hint places an arrow image and a description text over a chat-screen element.
 * The control's tag holds the id of the next step. Each click reads that id, and
 * setWalkThroughSubStep shows the step, asks the ChatActivity to open the matching tools layout or
 * add a sample sharing message, and stores the following id in the tag. Three arrays indexed by
 * step id supply the text, arrow and text alignment, and the two indicator methods compute margins
 * from positions the activity reports. Any id outside the listed steps plays the center animation
 * with the teardown runnable that ends the walkthrough.
 */
package quarivik.jeeoplus.walkthrough;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.ui.AnimationHelper;

/**
 * Has only static members. Every context passed in must be the ChatActivity hosting the chat,
 * because each step casts it.
 */
public abstract class WalkThroughChatActivityHelper {
  /**
   * Step ids also index the three arrays below, so ids 0 to 13 must stay contiguous and in the
   * arrays' order. They are bytes so that setTag boxes them as Byte, which the click listener
   * unboxes.
   */
  private final static byte STEP_TYPEMESSAGE = 0;
  private final static byte STEP_SHOWTOOLS = 1;
  private final static byte STEP_SERVICE_ATTACHMENT = 2;
  private final static byte STEP_SERVICE_RESTAURANT = 3;
  private final static byte STEP_SERVICE_RESTAURANT_SHARING = 4;
  private final static byte STEP_SERVICE_RESTAURANT_SHARING_MSG = 5;
  private final static byte STEP_SERVICE_TAXI = 6;
  private final static byte STEP_SERVICE_SHOPPING = 7;
  private final static byte STEP_SERVICE_SHOPPING_SHARING = 8;
  private final static byte STEP_SERVICE_SHOPPING_SHARING_MSG = 9;
  private final static byte STEP_SERVICE_HOTELBOOKING = 10;
  private final static byte STEP_SERVICE_HOTELBOOKING_SHARING = 11;
  private final static byte STEP_SERVICE_HOTELBOOKING_SHARING_MSG = 12;
  private final static byte STEP_THANKYOU = 13;
  /**
   * STEP_END matches no case in setWalkThroughSubStep, so it reaches the default branch that
   * closes the walkthrough.
   */
  private final static byte STEP_END = -1;

  /**
   * Holds one entry per step id from 0 to 13; the last entry is the closing thank-you text.
   */
  private final static int[] descriptionResId = {
    R.string.walkthrough_chatactivity_typemessage,
    R.string.walkthrough_chatactivity_showtools,
    R.string.walkthrough_chatactivity_service_attachment,
    R.string.walkthrough_chatactivity_service_restaurant,
    R.string.walkthrough_chatactivity_service_restaurant_sharing,
    R.string.walkthrough_chatactivity_service_restaurant_sharing_msg,
    R.string.walkthrough_chatactivity_service_taxi,
    R.string.walkthrough_chatactivity_service_shopping,
    R.string.walkthrough_chatactivity_service_shopping_sharing,
    R.string.walkthrough_chatactivity_service_shopping_sharing_msg,
    R.string.walkthrough_chatactivity_service_hotelbooking,
    R.string.walkthrough_chatactivity_service_hotelbooking_sharing,
    R.string.walkthrough_chatactivity_service_hotelbooking_sharing_msg,
    R.string.walkthrough_thankyou
  };

  /**
   * Holds the arrow drawable for each step id. The 0 for the thank-you step means no arrow, and
   * the indicator methods then clear the image.
   */
  private final static int[] arrowResId = {
    R.drawable.walkthrough_arrow_right_left_down,
    R.drawable.walkthrough_arrow_left_right_down,
    R.drawable.walkthrough_arrow_right_left_down,
    R.drawable.walkthrough_arrow_right_left_down,
    R.drawable.walkthrough_arrow_right,
    R.drawable.walkthrough_arrow_left_right_up,
    R.drawable.walkthrough_arrow_right_left_down,
    R.drawable.walkthrough_arrow_left_right_down,
    R.drawable.walkthrough_arrow_right,
    R.drawable.walkthrough_arrow_left_right_up,
    R.drawable.walkthrough_arrow_left_right_down,
    R.drawable.walkthrough_arrow_right,
    R.drawable.walkthrough_arrow_left_right_up,
    0
  };

  /**
   * Chooses the text layout branch for each step. LEFT and RIGHT are laid out the same way, and
   * only the thank-you step is centred.
   */
  private final static byte horizontalAlignment[] = {
    WalkThroughHelper.HORIZONTAL_ALIGNMENT_LEFT,
    WalkThroughHelper.HORIZONTAL_ALIGNMENT_RIGHT,
    WalkThroughHelper.HORIZONTAL_ALIGNMENT_LEFT,
    WalkThroughHelper.HORIZONTAL_ALIGNMENT_RIGHT,
    WalkThroughHelper.HORIZONTAL_ALIGNMENT_LEFT,
    WalkThroughHelper.HORIZONTAL_ALIGNMENT_LEFT,
    WalkThroughHelper.HORIZONTAL_ALIGNMENT_LEFT,
    WalkThroughHelper.HORIZONTAL_ALIGNMENT_RIGHT,
    WalkThroughHelper.HORIZONTAL_ALIGNMENT_LEFT,
    WalkThroughHelper.HORIZONTAL_ALIGNMENT_LEFT,
    WalkThroughHelper.HORIZONTAL_ALIGNMENT_RIGHT,
    WalkThroughHelper.HORIZONTAL_ALIGNMENT_LEFT,
    WalkThroughHelper.HORIZONTAL_ALIGNMENT_LEFT,
    WalkThroughHelper.HORIZONTAL_ALIGNMENT_CENTER,
  };

  /**
   * subStepId is either a step id to resume from or -2 for a fresh start. The listener is attached
   * and the dialog shown before the first step is laid out.
   */
  public static void startWalkThrough(final Context context, byte subStepId) {
    final WalkThroughHelper.WalkThroughDialogInfo dialogInfo =
      WalkThroughHelper.getWalkThroughDialogInfo(context, R.layout.view_walkthrough_bottom);
    final View viewCtl = dialogInfo.alertView.findViewById(R.id.walkthrough_gotit_id);
    setClickListener(viewCtl, dialogInfo, context);
    AnimationHelper.startCenterAnimation(viewCtl, context, true, null);
    dialogInfo.dialog.show();
    // -2 (no step shown yet) starts with the first step.
    setWalkThroughSubStep(
      viewCtl, dialogInfo, context,
      (subStepId == -2) ? STEP_TYPEMESSAGE : subStepId);
  }

  /**
   * Shows one step and stores the next id in the control's tag. From a fresh start the chain is 0,
   * 1, 2, 7, 8, 9, 13, then -1. Taxi (6) leads into shopping, while restaurant (3) and hotel
   * booking (10) run their own sharing pair before 13. No tag set here leads to 3, 6 or 10, so
   * those steps are reached only when passed to startWalkThrough.
   */
  private static void setWalkThroughSubStep(final View view,
                                            final WalkThroughHelper.WalkThroughDialogInfo dialogInfo,
                                            final Context context, byte subStepId) {
    final ChatActivity activity = (ChatActivity) context;
    // The activity holds the step now shown; the closing runnable resets it to -2.
    activity.setWalkThroughStepId(subStepId);
    switch (subStepId) {
      case STEP_TYPEMESSAGE:
        view.setTag(STEP_SHOWTOOLS);
        setVerticalIndicator(context, dialogInfo, subStepId, STEP_TYPEMESSAGE);
        break;
      case STEP_SHOWTOOLS:
        view.setTag(STEP_SERVICE_ATTACHMENT);
        setVerticalIndicator(context, dialogInfo, subStepId, STEP_SHOWTOOLS);
        break;
      case STEP_SERVICE_ATTACHMENT:
        view.setTag(STEP_SERVICE_SHOPPING);
        activity.walkthroughShowToolsLayout(2);
        setVerticalIndicator(context, dialogInfo, subStepId, STEP_SERVICE_ATTACHMENT);
        break;
      case STEP_SERVICE_SHOPPING:
        view.setTag(STEP_SERVICE_SHOPPING_SHARING);
        activity.walkthroughShowToolsLayout(4);
        // The uiId is the element number also passed to walkthroughShowToolsLayout, not the step
        // id; the step id only indexes the arrays.
        setVerticalIndicator(context, dialogInfo, subStepId, 4);
        break;
      case STEP_SERVICE_SHOPPING_SHARING:
        view.setTag(STEP_SERVICE_SHOPPING_SHARING_MSG);
        activity.walkthroughShowToolsLayout(5);
        // Sharing steps point sideways at the element through setHorizontalIndicator instead of
        // using the vertical layout.
        setHorizontalIndicator(context, dialogInfo, subStepId, 5);
        break;
      case STEP_SERVICE_SHOPPING_SHARING_MSG:
        view.setTag(STEP_THANKYOU);
        // Adds the sample message before placing the indicator. setVerticalIndicator treats this
        // step as a sharing message and reads element 6's position and size from the activity.
        activity.walkthroughAddShoppingSharingMessage();
        setVerticalIndicator(context, dialogInfo, subStepId, 6);
        break;
      case STEP_SERVICE_RESTAURANT:
        view.setTag(STEP_SERVICE_RESTAURANT_SHARING);
        activity.walkthroughShowToolsLayout(10);
        setVerticalIndicator(context, dialogInfo, subStepId, 10);
        break;
      case STEP_SERVICE_RESTAURANT_SHARING:
        view.setTag(STEP_SERVICE_RESTAURANT_SHARING_MSG);
        // Unlike the shopping sharing step, this step makes no walkthroughShowToolsLayout call.
        setHorizontalIndicator(context, dialogInfo, subStepId, 11);
        break;
      case STEP_SERVICE_RESTAURANT_SHARING_MSG:
        view.setTag(STEP_THANKYOU);
        activity.walkthroughAddRestaurantSharingMessage();
        setVerticalIndicator(context, dialogInfo, subStepId, 12);
        break;
      case STEP_SERVICE_TAXI:
        view.setTag(STEP_SERVICE_SHOPPING);
        activity.walkthroughShowToolsLayout(3);
        setVerticalIndicator(context, dialogInfo, subStepId, 3);
        break;
      case STEP_SERVICE_HOTELBOOKING:
        view.setTag(STEP_SERVICE_HOTELBOOKING_SHARING);
        activity.walkthroughShowToolsLayout(7);
        setVerticalIndicator(context, dialogInfo, subStepId, 7);
        break;
      case STEP_SERVICE_HOTELBOOKING_SHARING:
        view.setTag(STEP_SERVICE_HOTELBOOKING_SHARING_MSG);
        setHorizontalIndicator(context, dialogInfo, subStepId, 8);
        break;
      case STEP_SERVICE_HOTELBOOKING_SHARING_MSG:
        view.setTag(STEP_THANKYOU);
        activity.walkthroughAddHotelBookingSharingMessage();
        setVerticalIndicator(context, dialogInfo, subStepId, 9);
        break;
      case STEP_THANKYOU:
        // The thank-you step has no arrow and uses centred text, so the uiId STEP_SHOWTOOLS only
        // feeds hCenter and toolsHeight, which still set the image margins.
        setVerticalIndicator(context, dialogInfo, subStepId, STEP_SHOWTOOLS);
        // On the next click, -1 falls to the default case and closes the walkthrough.
        view.setTag(STEP_END);
        break;
      // Reached for STEP_END and for any unlisted id. The teardown is not run directly but is
      // handed to startCenterAnimation as its runnable.
      default:
        final Runnable runnable = new Runnable() {
          @Override
          public void run() {
            // Clears the chat walkthrough's required flag and resets the activity's step to -2,
            // the same value startWalkThrough treats as a fresh start.
            JeeOPlusApplication.getInstance().resetWalkThroughRequired(
              WalkThroughHelper.WALKTHROUGH_FOR_CHAT_ACTIVITY);
            activity.setWalkThroughStepId((byte) -2);
            // In a full walkthrough, onBackPressed leaves the chat screen, and the main screen's
            // walkthrough dialog, if one is still stored, is dismissed and cleared. Otherwise only
            // this dialog is dismissed.
            if (JeeOPlusApplication.getInstance().isFullWalkThroughRequired()) {
              JeeOPlusApplication.getInstance().setFullWalkThroughRequired(false);
              activity.onBackPressed();
              Dialog dialog = MainScreenActivity.getInstance().getWalkThroughDialog();
              if (dialog != null) {
                dialog.dismiss();
                MainScreenActivity.getInstance().setWalkThroughDialog(null);
              }
            } else
              dialogInfo.dialog.dismiss();
          }
        };
        AnimationHelper.startCenterAnimation(view, context, false, runnable);
        break;
    }
  }

  private static void setClickListener(
    final View viewCtl, final WalkThroughHelper.WalkThroughDialogInfo dialogInfo,
    final Context context) {
    viewCtl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The tag must hold a Byte set by setWalkThroughSubStep; an Integer tag would make this
        // cast throw ClassCastException.
        byte subStepId = (Byte) v.getTag();
        setWalkThroughSubStep(v, dialogInfo, context, subStepId);
      }
    });
  }

  /**
   * Vertical layout: for ordinary steps the arrow and text sit above the chat tools, and for the
   * three *_SHARING_MSG steps they sit above a sharing message. index is the step id used for the
   * arrays, and uiId names the element measured.
   */
  private static void setVerticalIndicator(
    Context context, WalkThroughHelper.WalkThroughDialogInfo dialogInfo,
    byte index, final int uiId) {
    ImageView imageCtl = (ImageView) dialogInfo.alertView.findViewById(R.id.walkthrough_image_id);
    if (arrowResId[index] != 0)
      imageCtl.setImageResource(arrowResId[index]);
    else
      imageCtl.setImageDrawable(null);
    ChatActivity activity = (ChatActivity) context;
    int viewDimensions[] = new int[2];
    activity.getViewDimensions(viewDimensions);
    int location[] = new int[4];
    // For sharing messages, location holds the x, y, width and height of element uiId. The centre
    // is then x + width/2, and the element height replaces the tools height in the margins below.
    boolean isSharingMsg = ((index == STEP_SERVICE_RESTAURANT_SHARING_MSG) ||
      (index == STEP_SERVICE_SHOPPING_SHARING_MSG) ||
      (index == STEP_SERVICE_HOTELBOOKING_SHARING_MSG)) ? true : false;
    if (isSharingMsg)
      activity.getUIElementLocation(uiId, location);
    int margin = context.getResources().getDimensionPixelSize(R.dimen.dp_8);
    int hCenter = isSharingMsg ?
      (location[0] + (location[2] / 2)) : activity.getUIElementHorizontalCenter(uiId);
    int toolsHeight = isSharingMsg ?
      location[3] : activity.getChatToolsHeight();
    int imageSize = context.getResources().getDimensionPixelSize(R.dimen.walkthrough_image_size);
    int imageSizeHalf = imageSize / 2;
    // The arrow is centred on hCenter: with hCenter 300 and imageSize 96, the left margin is 300 -
    // 48 = 252. When hCenter is 48 or less, the margin falls back to the dp_8 margin.
    ViewGroup.MarginLayoutParams imageParams =
      (ViewGroup.MarginLayoutParams) imageCtl.getLayoutParams();
    // for top/left
    imageParams.leftMargin = (hCenter > imageSizeHalf) ? (hCenter - imageSizeHalf) : margin;
    imageParams.rightMargin = margin;
    if (isSharingMsg) {
      // For a sharing message the arrow's top sits one element height above the element's top, at
      // y - height.
      imageParams.topMargin = location[1] - toolsHeight;
      imageParams.bottomMargin = 0;
    } else {
      // The arrow's bottom meets the top of the tools area: view height 1800, tools 200 and image
      // 96 give 1800 - 200 - 96 = 1504.
      imageParams.topMargin = (viewDimensions[1] - toolsHeight) - imageSize;
      imageParams.bottomMargin = 0;
    }
    imageCtl.setLayoutParams(imageParams);
    TextView textTopCtl = (TextView) dialogInfo.alertView.findViewById(R.id.walkthrough_description_id);
    TextView textBottomCtl = (TextView) dialogInfo.alertView.findViewById(R.id.walkthrough_bottom_description_id);
    // Sharing messages use the top text view, placed below the arrow; every other step uses the
    // bottom text view, placed above the arrow.
    textTopCtl.setVisibility(isSharingMsg ? View.VISIBLE : View.GONE);
    textBottomCtl.setVisibility(isSharingMsg ? View.GONE : View.VISIBLE);
    TextView textCtl = isSharingMsg ? textTopCtl : textBottomCtl;
    textCtl.setText(descriptionResId[index]);
    // Half the maximum description width, so a full-width text is centred on hCenter: hCenter 500
    // and maxwidth 600 give a left margin of 200.
    int maxArrowDescWidth = context.getResources().getDimensionPixelSize(R.dimen.walkthrough_description_maxwidth) / 2;
    // An alignment outside these cases, such as HORIZONTAL_ALIGNMENT_NONE, leaves the text's
    // margins as an earlier step set them.
    switch (horizontalAlignment[index]) {
      case WalkThroughHelper.HORIZONTAL_ALIGNMENT_LEFT:
      case WalkThroughHelper.HORIZONTAL_ALIGNMENT_RIGHT:
        ViewGroup.MarginLayoutParams textParams =
          (ViewGroup.MarginLayoutParams) textCtl.getLayoutParams();
        if (isSharingMsg) {
          textParams.topMargin = (location[1] - toolsHeight) + imageSize;
          textParams.bottomMargin = 0;
        } else {
          textParams.topMargin = 0;
          textParams.bottomMargin = toolsHeight + imageSize;
        }
        textParams.leftMargin = (hCenter > maxArrowDescWidth) ?
          (hCenter - maxArrowDescWidth) : margin;
        textParams.rightMargin = margin;
        textCtl.setLayoutParams(textParams);
        break;
      case WalkThroughHelper.HORIZONTAL_ALIGNMENT_CENTER:
        int maxLineDescHeight = context.getResources()
          .getDimensionPixelSize(R.dimen.walkthrough_description_maxheight) / 2;
        textParams =
          (ViewGroup.MarginLayoutParams) textCtl.getLayoutParams();
        textParams.topMargin = 0;
        // The text ends half of maxheight below the vertical middle, so it is centred. E.g.
        // height 1800, maxheight 200 → 900 - 100 = 800.
        textParams.bottomMargin = (viewDimensions[1] / 2) - maxLineDescHeight;
        // Centres a full-width text horizontally: width 1080 and maxwidth 600 give 540 - 300 =
        // 240.
        textParams.leftMargin = (viewDimensions[0] / 2) - maxArrowDescWidth;
        textParams.rightMargin = margin;
        textCtl.setLayoutParams(textParams);
        break;
    }
  }

  /**
   * Sideways layout for the *_SHARING steps: the arrow sits left of element uiId, and the top text
   * view sits below the arrow. Only the left and top margins of the image are set here. Its right
   * and bottom margins keep earlier values, because the same ImageView and layout params serve
   * every step.
   */
  private static void setHorizontalIndicator(
    Context context, WalkThroughHelper.WalkThroughDialogInfo dialogInfo,
    byte index, final int uiId) {
    ImageView imageCtl = (ImageView) dialogInfo.alertView.findViewById(R.id.walkthrough_image_id);
    if (arrowResId[index] != 0)
      imageCtl.setImageResource(arrowResId[index]);
    else
      imageCtl.setImageDrawable(null);
    ChatActivity activity = (ChatActivity) context;
    int viewDimensions[] = new int[2];
    activity.getViewDimensions(viewDimensions);
    int location[] = new int[4];
    activity.getUIElementLocation(uiId, location);
    int margin = context.getResources().getDimensionPixelSize(R.dimen.dp_8);
    int imageSize = context.getResources().getDimensionPixelSize(R.dimen.walkthrough_image_size);
    int imageWidth = imageSize;
    // The arrow is treated as imageSize wide and half as tall. These values only drive margins,
    // not the view's size.
    int imageHeight = imageSize / 2;
    ViewGroup.MarginLayoutParams imageParams =
      (ViewGroup.MarginLayoutParams) imageCtl.getLayoutParams();
    // With x 400, y 900 and size 96, the left margin is 304 and the top margin is 852.
    imageParams.leftMargin = location[0] - imageWidth;
    imageParams.topMargin = (location[1] ) - imageHeight;
    imageCtl.setLayoutParams(imageParams);
    TextView textTopCtl = (TextView) dialogInfo.alertView.findViewById(R.id.walkthrough_description_id);
    TextView textBottomCtl = (TextView) dialogInfo.alertView.findViewById(R.id.walkthrough_bottom_description_id);
    textTopCtl.setVisibility(View.VISIBLE);
    textBottomCtl.setVisibility(View.GONE);
    TextView textCtl = textTopCtl;
    textCtl.setText(descriptionResId[index]);
    // Unlike setVerticalIndicator, this uses the full maximum width, so a full-width text ends at
    // the arrow's left edge.
    int maxArrowDescWidth = context.getResources().getDimensionPixelSize(R.dimen.walkthrough_description_maxwidth);
    switch (horizontalAlignment[index]) {
      case WalkThroughHelper.HORIZONTAL_ALIGNMENT_LEFT:
      case WalkThroughHelper.HORIZONTAL_ALIGNMENT_RIGHT:
        ViewGroup.MarginLayoutParams textParams =
          (ViewGroup.MarginLayoutParams) textCtl.getLayoutParams();
        textParams.topMargin = (location[1]) + imageHeight;
        textParams.bottomMargin = 0;
        textParams.leftMargin = (location[0] - imageWidth) - maxArrowDescWidth;
        // A negative result, for example 304 - 600 = -296, is replaced by the dp_8 margin so the
        // text starts on screen.
        textParams.leftMargin = (textParams.leftMargin < 0) ? margin : textParams.leftMargin;
        textParams.rightMargin = margin;
        textCtl.setLayoutParams(textParams);
        break;
      case WalkThroughHelper.HORIZONTAL_ALIGNMENT_CENTER:
        int maxLineDescHeight = context.getResources()
                                       .getDimensionPixelSize(R.dimen.walkthrough_description_maxheight) / 2;
        textParams =
          (ViewGroup.MarginLayoutParams) textCtl.getLayoutParams();
        // maxLineDescHeight is already half the maximum height, so this subtracts a quarter of the
        // maximum height.
        textParams.topMargin = (viewDimensions[1] / 2) - (maxLineDescHeight / 2);
        textParams.bottomMargin = 0;
        textParams.leftMargin = (viewDimensions[0] / 2) - maxArrowDescWidth;
        textParams.rightMargin = margin;
        textCtl.setLayoutParams(textParams);
        break;
    }
  }
}
