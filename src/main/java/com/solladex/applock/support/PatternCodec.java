package com.solladex.applock.support;

import android.content.Context;

import com.solladex.applock.widget.LockPatternView;

import java.util.List;

/**
 * A bridge to encode/decode an Android unlock pattern.
 *
 */
public interface PatternCodec {
	/**
	 * Encodes the given pattern
	 *
	 * @param cells
	 *            The list of pattern coordinate cells
	 * @return The encoded pattern as a character array
	 */
	char[] encodePattern(Context context, List<LockPatternView.Cell> cells);

	/**
	 * Decodes the given pattern
	 *
	 * @param chars
	 *            The encoded pattern as a character array
	 * @return The list of pattern coordinate cells that was encoded
	 */
	List<LockPatternView.Cell> decodePattern(Context context, char[] chars);
}
