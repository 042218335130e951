/*
 * Holds two mutable static fields shared by the whole process; the private constructor means the
 * class is only used through them.
 */
package com.mivorio.dev137436.app248515;

/**
 * The largest bitmap size a hardware canvas can draw, as read by MaxTextureSizeLinearLayout.
 * Both stay 0 until a hardware-accelerated canvas has reported them.
 */
final class TextureLimits {
	static int maxWidth;
	static int maxHeight;

	private TextureLimits() {
	}
}
