/*
 * Shows a crosshair layer that fades in when a touch is held and fades out after release, and
 * passes clicks on its center or its button to one outside listener while the layer is shown. The
 * owner must feed touch events to onTouch, which schedules fade-in and fade-out runnables on a
 * Handler and then dispatches the event to the children. mAnimationState is shared by the touch
 * handler, the runnables, the animation listener and the click listener, and it decides what each
 * event does. On tablets other than a Nexus 7 the layer is moved to the finger in onLayout;
 * elsewhere it stays where it is laid out.
 */
package it.brinotor.map;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;

import it.brinotor.common.Utils;
import it.brinotor.flurry.FlurryStrings;
import it.brinotor.resources.R;

import java.lang.reflect.Method;

public class SightOverlay extends FrameLayout {
	private static final String TAG = SightOverlay.class.getSimpleName();

	public static enum SightMode {
		SIGHT_ON_CENTER, SIGHT_ON_FINGER
	};
	
	public static final boolean TAP_ON_CENTER = true;

	private static final int IS_INVISIBLE = 0;

	private static final int IS_VISIBLE = 1;

	private SightMode mSightMode;

	private AlphaAnimation mFadeOutAnimation; 

	private AlphaAnimation mFadeInAnimation;

	private Handler mHandler;

	private Button mButton;

	private View mCenter;

	private View mSight;

	private SightView mCross;

	private OnClickListener mOnClickListener;

	private int mAnimationState;

	private static final long FADE_IN_DELAY = 350;

	private static final long FADE_OUT_DELAY = 1750;

	private static final long FADE_IN_TIME = 150;

	private static final long FADE_OUT_TIME = 250;
	
	private Method mSetTranslationXMethod;
	
	private Method mSetTranslationYMethod;

	/**
	 * Last accepted touch point: x is the raw screen x, and y is the raw y minus the top of the
	 * visible window frame.
	 */
	private int 															mTouchX = 0;
	private int 															mTouchY = 0;
	/**
	 * Pixels a finger may drift from the touch-down point before the move cancels pending fades.
	 */
	private final int 														MOVE_DETECTION_THRESHOLD = 8;
	
	/**
	 * Position of a second tap made while the sight is shown; -1 means none is pending.
	 */
	private int mTempTouchX = -1;
	private int mTempTouchY = -1;
	
	/**
	 * Looks the methods up on the runtime class; where the platform lacks them, both fields stay
	 * null and compatibleSetTranslationX and Y do nothing.
	 */
	private void initReflection() {
		Class<? extends View> clazz = getClass();
		try {
			setTranslationX = clazz.getMethod("setTranslationX", float.class);
			setTranslationY = clazz.getMethod("setTranslationY", float.class);
		} catch (Exception e) {
			setTranslationX = null;
			setTranslationY = null;
		}
	}

	public SightOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initReflection();
		init(context);
	}

	public SightOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		initReflection();
		init(context);
	}

	public SightOverlay(Context context) {
		super(context);
		initReflection();
		init(context);
	}

	private void init(Context context) {
		
		mSight = LayoutInflater.from(context).inflate(R.layout.quickinfo_sight, null);
		mSight.setVisibility(View.INVISIBLE);
		addView(mSight);

		mButton = (Button) mSight.findViewById(R.id.quickInfoButton);
		mButton.setOnClickListener(mInternalClickListener);

		mCenter = mSight.findViewById(R.id.quickInfoCenter);
		mCenter.setOnClickListener(mInternalClickListener);
		
		mCross = (SightView) mSight.findViewById(R.id.quickInfoCross);

		mHandler = new Handler();

		mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		mFadeInAnimation.setFillAfter(true);
		mFadeInAnimation.setDuration(FADE_IN_TIME);
		mFadeInAnimation.setAnimationListener(mAnimationListener);

		mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		mFadeOutAnimation.setFillAfter(true);
		mFadeOutAnimation.setDuration(FADE_OUT_TIME);
		mFadeOutAnimation.setAnimationListener(mAnimationListener);

		// Starts hidden, with mAnimationState at IS_INVISIBLE and both controls unclickable, so
		// clicks are ignored until a fade-in.
		setInvisible();

		mOnClickListener = null;
		
		// A second lookup, on View, used only by setSightTranslation.
		try {
			mSetTranslationXMethod = View.class.getMethod("setTranslationX", Float.TYPE);
			mSetTranslationYMethod = View.class.getMethod("setTranslationY", Float.TYPE);
		} catch (NoSuchMethodException e) {
			mSetTranslationXMethod = null;
			mSetTranslationYMethod = null;
		}
		
		mSightMode = setSightMode(context);
		
	}

	private SightMode setSightMode(Context context) {
		Resources resources = getContext().getResources();
		SightMode sightMode;
		boolean isTablet = resources.getBoolean(R.bool.isTablet);
		
		// Follow-the-finger mode is chosen only for tablets that are not a Nexus 7; the same
		// choice turns on move cancellation in onTouch.
		if (isTablet && !Utils.isNexus7(context)) {
			setActionMoveIfTablet(true);
			sightMode = SightMode.SIGHT_ON_FINGER;
		} else {
			setActionMoveIfTablet(false);
			sightMode = SightMode.SIGHT_ON_CENTER;			
		}
		return sightMode;
	}

	private boolean hasToHaveActionMoveLikeTablet;
	private Method setTranslationX;
	private Method setTranslationY;
	/**
	 * The result is isTablet AND hasToMove, so the flag can only be true when the resource says
	 * tablet.
	 */
	private void setActionMoveIfTablet(boolean hasToMove) {
		Resources resources = getContext().getResources();
		boolean isTablet = resources.getBoolean(R.bool.isTablet);
		hasToHaveActionMoveLikeTablet = isTablet;
		hasToHaveActionMoveLikeTablet = hasToHaveActionMoveLikeTablet & hasToMove;
	}
	
	public SightMode getSightMode() {
		return mSightMode;
	}

	/**
	 * Does not register with the view; the listener is kept and called by mInternalClickListener,
	 * only while the sight is visible, with this overlay as the source.
	 */
	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		reset();
	}
	
	/**
	 * Not a listener override: the owner must call it with each event, and it returns the result
	 * of dispatching the event to the children after the bookkeeping below.
	 */
	public boolean onTouch(MotionEvent event) {
		
		Log.d(TAG, "onTouch()");
		
		int action = event.getAction();
		int newTouchX = (int) event.getRawX();		
		int newTouchY = (int) event.getRawY();
		Rect rect = new Rect();
		this.getWindowVisibleDisplayFrame(rect);
		
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				mTouchX = newTouchX;
				// Y is stored relative to the visible frame; for example, rect.top 50 and raw y
				// 300 give 250.
				mTouchY = newTouchY - rect.top;
				switch (mAnimationState) {
					case IS_INVISIBLE:
						if (mSightMode == SightMode.SIGHT_ON_FINGER) {
							requestLayout();
						}
						mHandler.removeCallbacks(mStartFadeOutRunnable);
						mHandler.removeCallbacks(mStartFadeInRunnable);
						// A press held past FADE_IN_DELAY shows the sight, and so does a quick
						// tap, since ACTION_UP does not cancel this runnable.
						mHandler.postDelayed(mStartFadeInRunnable, FADE_IN_DELAY);
						break;
					case IS_VISIBLE:
						// Stopping the fade-out keeps the sight on screen while the finger is
						// down; the new point is adopted only on release.
						mFadeOutAnimation.reset();
						mSight.clearAnimation();
						mHandler.removeCallbacks(mStartFadeOutRunnable);
						mHandler.removeCallbacks(mStartFadeInRunnable);
						mTempTouchX = newTouchX;
						mTempTouchY = newTouchY - rect.top;
						break;
				}
				break;
			case MotionEvent.ACTION_UP:
				switch (mAnimationState) {
					case IS_INVISIBLE:
						// The finger lifted before the sight appeared, so the fade-out is queued
						// to follow the still-pending fade-in.
						mHandler.postDelayed(mStartFadeOutRunnable, FADE_OUT_DELAY);
						break;
					case IS_VISIBLE:
						// The -1 sentinel fails this test, and so would a real touch at x or y 0.
						if (mTempTouchX > 0 && mTempTouchY > 0) {
							/**
							 * if mTempTouch is != -1, means that the user is
							 * tapping into another position. We must set the new
							 * position.
							 * 
							 */
							mTouchX = mTempTouchX;
							mTouchY = mTempTouchY;
							mTempTouchX = -1;
							mTempTouchY = -1;
							
							if (mSightMode == SightMode.SIGHT_ON_FINGER) {
								requestLayout();
							}
						}
						// Each release on a visible sight restarts a 1400 ms countdown to
						// fade-out.
						mHandler.postDelayed(mStartFadeOutRunnable, 1400);
						break;
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (hasToHaveActionMoveLikeTablet) {
					switch (mAnimationState) {
						
						case IS_INVISIBLE:
						case IS_VISIBLE:
							// mTouchY is shifted back to raw coordinates for the comparison: with
							// rect.top 50 and mTouchY 250, raw y 305 differs by 5 and is not a
							// move, while raw y 310 differs by 10 and is.
							if (Math.abs(newTouchX - mTouchX) > MOVE_DETECTION_THRESHOLD || 
									Math.abs(newTouchY - (mTouchY + rect.top)) > MOVE_DETECTION_THRESHOLD)  {
								// A drag cancels both fades, so dragging does not bring the sight
								// up, and a visible sight waits for the next release to queue its
								// fade-out.
								mHandler.removeCallbacks(mStartFadeInRunnable);
								mHandler.removeCallbacks(mStartFadeOutRunnable);
	
								mTempTouchX = -1;
								mTempTouchY = -1;
							}
							break;
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				reset();
			break;
		}
		
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Reports the sight's visibility rather than this layout's.
	 */
	@Override
	public int getVisibility() {
		return mSight.getVisibility();
	}

	private void setVisible() {
		mSight.setVisibility(View.VISIBLE);
		mAnimationState = IS_VISIBLE;
		mCenter.setClickable(true);
		mButton.setClickable(true);
	}

	private void setInvisible() {
		mCenter.setClickable(false);
		mButton.setClickable(false);
		mAnimationState = IS_INVISIBLE;
		mSight.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Cancels queued fades and any running animation before hiding, so no stale runnable can show
	 * the sight again.
	 */
	protected void reset() {
        mHandler.removeCallbacks(mStartFadeOutRunnable);
        mHandler.removeCallbacks(mStartFadeInRunnable);
        mSight.clearAnimation();
        setInvisible();
	}
	
	private final Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The fade-in runnable has already called setVisible, so the state is visible
			// throughout the fade-in; only the end of a fade-out hides the sight and disables its
			// controls.
			if (animation == mFadeInAnimation) {
				setVisible();
			} else if (animation == mFadeOutAnimation) {
				setInvisible();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

	};

	private final Runnable mStartFadeOutRunnable = new Runnable() {

		@Override
		public void run() {
			// Skipped if a reset has already hidden the sight.
			if (mAnimationState != IS_INVISIBLE) {
				mSight.startAnimation(mFadeOutAnimation);
			}
		}

	};

	private final Runnable mStartFadeInRunnable = new Runnable() {

		@Override
		public void run() {
			mButton.setPressed(false);
			// The state switches to visible before the animation starts, so a touch during the
			// fade-in takes the IS_VISIBLE branch.
			setVisible();
			mSight.startAnimation(mFadeInAnimation);
			FlurryAgent.logEvent("CrossHair - CrossHair shown");
		}
	};

	private final OnClickListener mInternalClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks count only while the sight is visible; each one is forwarded, and then the
			// sight is reset to hidden.
			switch (mAnimationState) {
				case IS_VISIBLE:
					if (mOnClickListener != null) {
						mOnClickListener.onClick(SightOverlay.this);
					}
					
					if (v.equals(mCenter)){
						  FlurryAgent.logEvent("CrossHair - center pressed instead of ?");
						  FlurryAgent.logEvent(FlurryStrings.FLURRY_CROSSHAIR_QUICKINFO);
					} else if (v.equals(mButton)) {
						FlurryAgent.logEvent("Quick Info - ? button pressed");
					}
					reset();
					break;
			}
		}
	};

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// The sight fills the full bounds in both modes; only follow-the-finger mode then offsets
		// it.
		mSight.layout(l, t, r, b);
		
		int sightW, sightH;
		switch (mSightMode) {
		case SIGHT_ON_FINGER:
			sightW = getWidth();
			sightH = getHeight();

			// Offset from the center: width 800 and touch x 600 give tX 100.
			float tX = mTouchX - sightW / 2;
			float tY = mTouchY - sightH / 2;
			
			View uiButton = ((Activity)getContext()).findViewById(R.id.searchButton);			
			// latPadding is taken from the activity's searchButton, so this mode needs the context
			// to be an Activity that contains that view.
			int latPadding = uiButton.getLeft() + mButton.getWidth();
			
			int topPadding = getResources().getDimensionPixelSize(R.dimen.crosshair_topbottom_padding);
			
			// keep the cross inside the view, away from the side buttons and the top/bottom edges
			float maxTx = (sightW - mCross.getWidth())/2 - latPadding;
			float maxTy = (sightH - mCross.getHeight())/2 - topPadding;
			// Worked clamp: width 800, cross 40 and latPadding 150 give maxTx 230, so a touch at x
			// 790 (tX 390) is pulled back to 230; the same bound applies, mirrored, to the left.
			if (Math.abs(tX) > maxTx) {
				if (tX > 0)
					tX = maxTx;
				else
					tX = -maxTx;
			}
			
			if (Math.abs(tY) > maxTy) {
				if (tY > 0)
					tY = maxTy;
				else
					tY = -maxTy;
			}
			
			compatibleSetTranslationX(mSight, tX);
			compatibleSetTranslationY(mSight, tY);
			
			break;
		default:
			break;
		}
		
	}

	/**
	 * Errors from the reflective call are swallowed, leaving the sight where it was.
	 */
	private void compatibleSetTranslationY(View sight, float tY) {
		if (setTranslationY != null)
			try {
				setTranslationY.invoke(mSight, tY);
			} catch (Exception e) {
			}
		
	}

	private void compatibleSetTranslationX(View sight, float tX) {
		if (setTranslationX != null)
			try {
				setTranslationX.invoke(mSight, tX);
			} catch (Exception e) {
			}
		
	}

	private void setSightTranslation(float tx, float ty) {
		// Both methods must be present; any failure while invoking them clears both, so later
		// calls do nothing.
		if ((mSetTranslationXMethod != null) && (mSetTranslationYMethod != null)) {
			try {
				mSetTranslationXMethod.invoke(mSight, tx);
				mSetTranslationYMethod.invoke(mSight, ty);
			} catch (Exception e) {
				mSetTranslationXMethod = null;
				mSetTranslationYMethod = null;
			}
		}
	}
	
}
