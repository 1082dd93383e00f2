/*
 * Coordinates activity transition animations through a singleton holding two flags. setIncoming
 * and setOutgoing apply a chosen enter animation with its matching exit. They also set flags so
 * that the next setAppIncoming or setAppOutgoing call skips its default transition and only clears
 * the flag. When no flag is set, those methods apply anim_fade_in and anim_fade_out.
 */
package quarivik.jeeoplus;

import android.app.Activity;

/**
 *	Animation state 
 *
 */
public class JeeOPlusAnimationState {
	
	private static JeeOPlusAnimationState ourInstance = null;

    private boolean mIncoming;
    private boolean mOutgoing;

    public static JeeOPlusAnimationState getInstance(){
        if(ourInstance == null){
            ourInstance = new JeeOPlusAnimationState();
        }
        return ourInstance;
    }

    private void JeeOPlusAnimationState(){
    }


    public void setIncoming(Activity activity, int enterAnimation){
        mIncoming = true;
        setTransition(activity, enterAnimation);
    }


    /**
     * Sets both flags, so the following setAppIncoming and setAppOutgoing calls each skip their
     * fade once.
     */
    public void setOutgoing(Activity activity, int enterAnimation){
        mIncoming = true;
        mOutgoing = true;
        setTransition(activity, enterAnimation);
    }


    /**
     * Consumes the flag: only the first call after setIncoming or setOutgoing is skipped, and
     * later calls fade again.
     */
    public void setAppIncoming(Activity activity){

        if(mIncoming){
            mIncoming = false;
            // Transition was already set using JeeOPlusAnimationState.setIncoming(),
            // so no more override required here.

        }else{
            activity.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
        }
    }


    public void setAppOutgoing(Activity activity){
    	
    	if(mOutgoing){
    		mOutgoing = false;
            // Transition was already set using JeeOPlusAnimationState.setOutgoing(),
            // so no more override required here.
    		
    	}else{
            activity.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    	}
    }


    public void setNoAnimation(Activity activity){
        activity.overridePendingTransition(R.anim.anim_none, R.anim.anim_none);
    }


    /**
     * Pairs each listed enter animation with its opposite exit, for example anim_slide_in_left
     * with anim_slide_out_right; any other enter animation gets anim_none as its exit.
     */
    private void setTransition(Activity activity, int enterAnimation){
        int exitAnimation = R.anim.anim_none;

        switch (enterAnimation){
            case R.anim.anim_none:
                exitAnimation = R.anim.anim_none;
                break;

            case R.anim.anim_fade_in:
                exitAnimation = R.anim.anim_fade_out;
                break;

            case R.anim.anim_slide_in_bottom:
                exitAnimation = R.anim.anim_slide_out_top;
                break;

            case R.anim.anim_slide_in_left:
                exitAnimation = R.anim.anim_slide_out_right;
                break;

            case R.anim.anim_slide_in_right:
                exitAnimation = R.anim.anim_slide_out_left;
                break;

            case R.anim.anim_slide_in_top:
                exitAnimation = R.anim.anim_slide_out_bottom;
                break;

            case R.anim.anim_center_in:
                exitAnimation = R.anim.anim_center_out;
                break;
        }

        activity.overridePendingTransition(enterAnimation, exitAnimation);
    }
	
}
