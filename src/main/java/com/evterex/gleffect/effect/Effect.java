/*
 * A texture-to-texture step returns the result texture's handle; delete frees its GL objects.
 */
package com.evterex.gleffect.effect;

public interface Effect {
	int effect(int texture);

	void delete();
}
