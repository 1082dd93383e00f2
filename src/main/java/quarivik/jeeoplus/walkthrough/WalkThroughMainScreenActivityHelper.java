/*
 * Runs the main screen's guided tour as one dialog that steps through fixed sub steps when its
 * confirm control is tapped. startWalkThrough builds and shows the dialog, then
 * setWalkThroughSubStep applies a step: it records the step on the activity, switches tab, stores
 * the next step id in the control's tag, and calls setVerticalIndicator to place the arrow and
 * caption. The click listener reads that tag and feeds it back into setWalkThroughSubStep, so the
 * tag holds the tour's state between taps. The parallel arrays are indexed by step id and must
 * stay in step order.
 */
package quarivik.jeeoplus.walkthrough;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.contacts.PhoneContactsController;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.ui.AnimationHelper;

public abstract class WalkThroughMainScreenActivityHelper
{
    /**
     * Step ids double as indexes into descriptionResId, arrowResId and horizontalAlignment, so ids
     * 0 to 6 must match the seven entries in each array.
     */
    private static final byte STEP_STORYLINE = 0;
    private static final byte STEP_CHAT = 1;
    private static final byte STEP_CONTACT = 2;
    private static final byte STEP_CONTACT_INVITE = 3;
    private static final byte STEP_SERVICES = 4;
    private static final byte STEP_OPTION_MENU = 5;
    private static final byte STEP_START_CHAT = 6;

    /**
     * Marks the end of the tour; it never indexes the arrays because the default branch, which
     * handles it, does not call setVerticalIndicator.
     */
    private static final byte STEP_END = -1;

    private static final int [] descriptionResId = {
        R.string.walkthrough_mainscreen_storyline,
        R.string.walkthrough_mainscreen_chattab,
        R.string.walkthrough_mainscreen_contactstab,
        R.string.walkthrough_mainscreen_contactsinvite,
        R.string.walkthrough_mainscreen_servicestab,
        R.string.walkthrough_mainscreen_optionmenu,
        R.string.walkthrough_mainscreen_startchat,
    };

    /**
     * A zero entry means no arrow; setVerticalIndicator then clears the image instead of loading a
     * resource.
     */
    private static final int [] arrowResId = {
        R.drawable.walkthrough_arrow_right_left_up,
        R.drawable.walkthrough_arrow_right_left_up,
        R.drawable.walkthrough_arrow_left_right_up,
        R.drawable.walkthrough_arrow_right,
        R.drawable.walkthrough_arrow_left_right_up,
        0,
        R.drawable.walkthrough_arrow_left,
    };

    private static final byte ALIGN_HORIZONTAL_LEFT = 1;
    private static final byte ALIGN_HORIZONTAL_RIGHT = 2;
    private static final byte ALIGN_VERTICAL_CENTER = 3;

    /**
     * Left and right alignment share one layout path below; only the vertical-centre value gives a
     * different caption position.
     */
    private static final byte [] horizontalAlignment = {
        ALIGN_HORIZONTAL_LEFT,
        ALIGN_HORIZONTAL_LEFT,
        ALIGN_HORIZONTAL_RIGHT,
        ALIGN_HORIZONTAL_LEFT,
        ALIGN_HORIZONTAL_RIGHT,
        ALIGN_VERTICAL_CENTER,
        ALIGN_HORIZONTAL_LEFT,
    };

    /**
     * Also the way back in after a finished tour, since the default branch stores -2 on the
     * activity; any other id resumes from that step.
     */
    public static void startWalkThrough (final Context context, byte walkThroughStepId)
    {
        /**
         * Step -2 starts with the storyline sub step.
         */
        if (walkThroughStepId == -2)
        {
            walkThroughStepId = STEP_STORYLINE;
        }

        // Wiring and the start animation come before show, and the first step is applied only once
        // the dialog is up, because later taps reuse the same dialog and control.
        final WalkThroughHelper.WalkThroughDialogInfo dialogInfo = WalkThroughHelper.getWalkThroughDialogInfo(context, R.layout.view_walkthrough_top);
        View viewCtl = dialogInfo.alertView.findViewById(R.id.walkthrough_gotit_id);
        setClickListener (viewCtl, dialogInfo, context);

        AnimationHelper.startCenterAnimation(viewCtl, context, true, null);
        dialogInfo.dialog.show();

        setWalkThroughSubStep (viewCtl, dialogInfo, context, walkThroughStepId);
    }

    /**
     * Each case sets the tag to the following step before drawing, so the next tap advances. From
     * the storyline the order is chat, contacts, then invite or services, then end. Option menu
     * and start chat are reached only when the tour is entered at those ids.
     */
    private static void setWalkThroughSubStep (final View view, final WalkThroughHelper.WalkThroughDialogInfo dialogInfo, final Context context, final byte subStepId)
    {
        final MainScreenActivity activity = ((MainScreenActivity)context);
        activity.setWalkThroughStepId(subStepId);

        switch (subStepId)
        {
            case STEP_STORYLINE:
            {
                // The byte constant is boxed to a Byte, which is the type the click listener casts
                // the tag back to.
                view.setTag(STEP_CHAT);
                activity.showTab(0);
                setVerticalIndicator (context, dialogInfo, subStepId, 0);
                break;
            }

            case STEP_CHAT:
            {
                view.setTag(STEP_CONTACT);
                activity.setListScrollPosition(1);
                activity.showTab(1);
                setVerticalIndicator (context, dialogInfo, subStepId, 1);
                break;
            }
            case STEP_CONTACT:
            {
                // With an empty contact list the next step is services; otherwise the invite step
                // comes next.
                final boolean noContacts = PhoneContactsController.getInstance().getContactInfos().isEmpty();
                view.setTag(noContacts ? STEP_SERVICES : STEP_CONTACT_INVITE);
                activity.setListScrollPosition(2);
                activity.showTab(2);
                setVerticalIndicator (context, dialogInfo, subStepId, 2);
                break;
            }
            case STEP_CONTACT_INVITE:
            {
                view.setTag(STEP_SERVICES);
                activity.showTab(2);
                setVerticalIndicator (context, dialogInfo, subStepId, 2);
                break;
            }
            case STEP_SERVICES:
            {
                view.setTag(STEP_END);
                activity.showTab(3);
                setVerticalIndicator (context, dialogInfo, subStepId, 3);
                break;
            }
            // No tab switch here, so whatever tab was showing stays; the arrow is still placed
            // against tab 3.
            case STEP_OPTION_MENU:
            {
                view.setTag(STEP_START_CHAT);
                setVerticalIndicator (context, dialogInfo, subStepId, 3);
                break;
            }
            case STEP_START_CHAT:
                view.setTag(STEP_END);
                activity.showTab(1);
                setVerticalIndicator (context, dialogInfo, subStepId, 1);
                break;
            // Reached for STEP_END or any id without a case: the tour is marked done and the step
            // reset to -2 before deciding whether to close the dialog.
            default:
                activity.showTab(1);

                JeeOPlusApplication.getInstance().resetWalkThroughRequired(WalkThroughHelper.WALKTHROUGH_FOR_MAINSCREEN_ACTIVITY);
                activity.setWalkThroughStepId ((byte) -2);

                // When the full tour continues, the dialog is handed to the activity rather than
                // dismissed, and a chat screen opens with a fixed recipient and the team's display
                // name.
                if (JeeOPlusApplication.getInstance().isFullWalkThroughRequired())
                {
                    activity.setWalkThroughDialog(dialogInfo.dialog);
                    final Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra(JeeOPlusConstants.PARAM_TO, "support@company.example");
                    intent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, context.getString(R.string.jeeoplus_team_displayname));
                    context.startActivity(intent);
                }
                else
                {
                    dialogInfo.dialog.dismiss();
                }
        }
    }

    private static void setClickListener (final View viewCtl, final WalkThroughHelper.WalkThroughDialogInfo dialogInfo, final Context context)
    {
        viewCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // A tag that is not a Byte, or is null, fails here, so every step must set the tag
                // to a byte constant.
                final byte subStepId = (Byte) view.getTag();
                setWalkThroughSubStep (view, dialogInfo, context, subStepId);
            }
        });
    }

    /**
     * Places the arrow above the given tab and the caption below or beside it, using margins
     * relative to the top left of the dialog view.
     */
    private static void setVerticalIndicator (final Context context, final WalkThroughHelper.WalkThroughDialogInfo dialogInfo, final byte index, final int tabId)
    {
        ImageView imageCtl = (ImageView)dialogInfo.alertView.findViewById(R.id.walkthrough_image_id);
        if (arrowResId[index] != 0)
        {
            imageCtl.setImageResource(arrowResId[index]);
        }
        else
        {
            imageCtl.setImageDrawable(null);
        }

        final MainScreenActivity activity = (MainScreenActivity) context;
        final int margin = context.getResources().getDimensionPixelSize(R.dimen.dp_8);
        final int width = context.getResources().getDimensionPixelSize(R.dimen.walkthrough_image_size);
        final int half = width / 2;

        // Arrows start just below the action bar; the start chat and invite steps push lower by a
        // multiple of the medium profile image size to point into the list.
        int top = activity.getActionBarHeight();
        if (index == STEP_START_CHAT)
        {
            top += (int) (context.getResources().getDimensionPixelOffset(R.dimen.profile_image_size_medium) * 2.5);
        }
        else if (index == STEP_CONTACT_INVITE)
        {
            top += (int) (context.getResources().getDimensionPixelOffset(R.dimen.profile_image_size_medium) * 1.2);
        }

        int horizontalCenter = 0;
        // For start chat the point is one image width right of the tab centre; for invite it sits
        // one image width in from the right edge of the dialog view.
        if (index == STEP_START_CHAT)
        {
            horizontalCenter = activity.getTabHorizontalCenter(tabId) + width;
        }
        else if (index == STEP_CONTACT_INVITE)
        {
            horizontalCenter = dialogInfo.alertView.getWidth() - (half * 2);
        }
        else
        {
            horizontalCenter = activity.getTabHorizontalCenter(tabId);
        }
        ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) imageCtl.getLayoutParams();
        // Centres the arrow on the point. For example, width 48 gives half 24, so a centre of 100
        // gives left margin 76; a centre of 20 is not above 24, so the small fixed margin is used
        // instead.
        if (horizontalCenter > half)
        {
            imageParams.leftMargin = horizontalCenter - half;
        }
        else
        {
            imageParams.leftMargin = margin;
        }

        imageParams.topMargin = top;
        imageCtl.setLayoutParams(imageParams);

        TextView textCtl = (TextView)dialogInfo.alertView.findViewById(R.id.walkthrough_description_id);
        textCtl.setText(descriptionResId[index]);

        // Half the caption's maximum width, used to centre the caption under the arrow the same
        // way the arrow is centred on its point.
        final int marginLeft = context.getResources().getDimensionPixelSize(R.dimen.walkthrough_description_maxwidth) / 2;
        final byte horizontalAlign = horizontalAlignment[index];
        if (horizontalAlign == ALIGN_HORIZONTAL_LEFT || horizontalAlign == ALIGN_HORIZONTAL_RIGHT)
        {
            imageParams = (ViewGroup.MarginLayoutParams) textCtl.getLayoutParams();
            // The caption sits directly under the arrow image, whose height is taken to equal its
            // width.
            imageParams.topMargin = top + width;
            if (horizontalCenter > marginLeft)
            {
                imageParams.leftMargin = horizontalCenter - marginLeft;
            }
            else
            {
                imageParams.leftMargin = margin;
            }
            imageParams.rightMargin = margin;
            textCtl.setLayoutParams(imageParams);
        }
        else if (horizontalAlign == ALIGN_VERTICAL_CENTER)
        {
            final int marginTop = context.getResources().getDimensionPixelSize(R.dimen.walkthrough_description_maxheight) / 2;

            imageParams = (ViewGroup.MarginLayoutParams) textCtl.getLayoutParams();
            // Centres the caption in the dialog view using half its maximum height and width,
            // since this alignment has no arrow to anchor to.
            imageParams.topMargin = dialogInfo.alertView.getHeight() / 2 - marginTop;
            imageParams.leftMargin = dialogInfo.alertView.getWidth() / 2 - marginLeft;
            imageParams.rightMargin = margin;
            textCtl.setLayoutParams(imageParams);
        }
    }
}
