/*
 * Draws a 3×3 dot grid and builds a pattern from touches: ACTION_DOWN clears and starts, each move
 * adds the dot under the finger, and ACTION_UP hands a copy of the cells to the listener. The
 * pattern list and the used matrix always change together, so a cell is added at most once per
 * drawing. setWrong and stealth mode only change how onDraw colours or hides what was drawn.
 */
package com.solladex.applock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solladex.applock.util.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3x3 grid of dots that the user joins by dragging. When the finger lifts, the listener gets the
 * joined cells in order.
 */
public class LockPatternView extends View {

	/**
	 * One dot of the grid.
	 */
	public static final class Cell {
		public final int row;
		public final int column;

		public Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}
	}

	/**
	 * Told when the user lifts the finger after joining at least one dot.
	 */
	public interface OnPatternListener {
		void onPatternDetected(List<Cell> pattern);
	}

	/**
	 * Cells in the order they were joined.
	 */
	private final List<Cell> pattern = ListUtils.newList();
	/**
	 * used[row][column] marks the cells already in pattern.
	 */
	private final boolean[][] used = new boolean[3][3];
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPatternListener listener;
	private boolean stealthMode;
	/**
	 * Set by setWrong and cleared by clearPattern, which every ACTION_DOWN calls.
	 */
	private boolean wrong;
	/**
	 * True between down and up; while it is true, onDraw also draws a line from the last cell to
	 * the finger.
	 */
	private boolean drawing;
	/**
	 * Last touch point, the end of that line.
	 */
	private float touchX, touchY;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dotPaint.setColor(Color.WHITE);
		pathPaint.setStrokeWidth(12);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	/**
	 * In stealth mode neither the joined dots nor the path show.
	 */
	public void setInStealthMode(boolean stealthMode) {
		this.stealthMode = stealthMode;
		invalidate();
	}

	/**
	 * Shows the pattern that stands in the wrong colour, until the next touch.
	 */
	public void setWrong() {
		wrong = true;
		invalidate();
	}

	public void clearPattern() {
		pattern.clear();
		for (boolean[] row : used) {
			Arrays.fill(row, false);
		}
		wrong = false;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		touchX = event.getX();
		touchY = event.getY();
		// Other actions return false without redrawing.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				clearPattern();
				drawing = true;
				addCellAt(touchX, touchY);
				break;
			case MotionEvent.ACTION_MOVE:
				addCellAt(touchX, touchY);
				break;
			case MotionEvent.ACTION_UP:
				drawing = false;
				if (!pattern.isEmpty() && listener != null) {
					// A copy is passed, so clearing the view later does not change the listener's
					// list.
					listener.onPatternDetected(new ArrayList<Cell>(pattern));
				}
				break;
			default:
				return false;
		}
		invalidate();
		return true;
	}

	/**
	 * Adds the cell whose dot is near the point, unless it is already in the pattern.
	 */
	private void addCellAt(float x, float y) {
		// On a 300×300 view each cell is 100×100, and a touch at (150, 160) falls in row 1, column
		// 1.
		float cellWidth = getWidth() / 3f;
		float cellHeight = getHeight() / 3f;
		int column = (int) (x / cellWidth);
		int row = (int) (y / cellHeight);
		// A point outside the view or on a cell already used adds nothing; x equal to the width
		// gives column 3 and is rejected.
		if (row < 0 || row > 2 || column < 0 || column > 2 || used[row][column]) {
			return;
		}
		// Only the middle of a cell counts, so that a diagonal drag does not catch its neighbours.
		float dx = x - (column + 0.5f) * cellWidth;
		float dy = y - (row + 0.5f) * cellHeight;
		float hitRadius = Math.min(cellWidth, cellHeight) / 3f;
		// The hit radius is a third of the smaller cell side, 33.3 px here, so (150, 160), 10 px
		// from the centre, joins, while (190, 190), about 57 px off, does not.
		if (dx * dx + dy * dy <= hitRadius * hitRadius) {
			used[row][column] = true;
			pattern.add(new Cell(row, column));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellWidth = getWidth() / 3f;
		float cellHeight = getHeight() / 3f;
		// Dots have an eighth of the smaller cell side as their radius, 12.5 px for 100 px cells.
		float radius = Math.min(cellWidth, cellHeight) / 8f;
		boolean showPath = !stealthMode;
		// Red after setWrong and green otherwise; joined dots use the same paint.
		pathPaint.setColor(wrong ? Color.RED : Color.GREEN);

		if (showPath) {
			// Joins each pair of consecutive cells through their centres.
			for (int i = 1; i < pattern.size(); i++) {
				Cell from = pattern.get(i - 1);
				Cell to = pattern.get(i);
				canvas.drawLine((from.column + 0.5f) * cellWidth, (from.row + 0.5f) * cellHeight,
						(to.column + 0.5f) * cellWidth, (to.row + 0.5f) * cellHeight, pathPaint);
			}
			if (drawing && !pattern.isEmpty()) {
				Cell last = pattern.get(pattern.size() - 1);
				canvas.drawLine((last.column + 0.5f) * cellWidth, (last.row + 0.5f) * cellHeight, touchX, touchY, pathPaint);
			}
		}
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				// In stealth mode, joined dots look like all the others.
				Paint paint = showPath && used[row][column] ? pathPaint : dotPaint;
				canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight, radius, paint);
			}
		}
	}
}
