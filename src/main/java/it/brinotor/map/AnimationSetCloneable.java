package it.brinotor.map;

import android.view.animation.AnimationSet;

/**
 * An AnimationSet that can be copied, so that each overlay view animated by it gets its own
 * instance.
 */
public class AnimationSetCloneable extends AnimationSet {

	public AnimationSetCloneable(boolean shareInterpolator) {
		super(shareInterpolator);
	}

	@Override
	public AnimationSetCloneable clone() {
		try {
			// AnimationSet's copy also copies each child, so views run no child animation in common.
			return (AnimationSetCloneable) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
