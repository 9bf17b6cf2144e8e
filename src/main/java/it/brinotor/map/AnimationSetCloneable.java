package it.brinotor.map;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * An AnimationSet that can be copied, so that each overlay view animated by it gets its own
 * instance.
 */
public class AnimationSetCloneable extends AnimationSet {

	private final boolean shareInterpolator;

	public AnimationSetCloneable(boolean shareInterpolator) {
		super(shareInterpolator);
		this.shareInterpolator = shareInterpolator;
	}

	@Override
	public AnimationSetCloneable clone() {
		AnimationSetCloneable copy = new AnimationSetCloneable(shareInterpolator);
		for (Animation a : getAnimations()) {
			copy.addAnimation(a);
		}
		copy.setDuration(getDuration());
		copy.setFillAfter(getFillAfter());
		copy.setInterpolator(getInterpolator());
		return copy;
	}
}
