/*
 * Chains effects in the order they were added, passing each one's output texture to the next and
 * returning the last output. With no effects, the input handle comes back unchanged, and delete
 * frees every added effect.
 */
package com.evterex.gleffect.effect;

import java.util.ArrayList;
import java.util.List;

public class EffectPiper implements Effect {

	private List<Effect> effects = new ArrayList<Effect>();

	public void addEffect(Effect effect) {
		effects.add(effect);
	}

	@Override
	public int effect(int texture) {
		int dest;
		if (effects.isEmpty())
			dest = texture;
		else {
			int src = texture;
			for (Effect effect : effects) {
				src = effect.effect(src);
			}
			dest = src;
		}
		return dest;
	}

	@Override
	public void delete() {
		for (Effect effect : effects) {
			effect.delete();
		}
	}

}
