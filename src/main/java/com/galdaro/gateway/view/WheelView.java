/*
 * Vertical number picker that keeps two pieces of state, currentItem and the pixel offset
 * scrollingOffset, and paints them itself. Drags feed pixel deltas into doScroll, which turns the
 * accumulated offset into whole-item steps plus a remainder. Flings, taps and animated
 * setCurrentItem calls run a Scroller that animationHandler polls and feeds into the same
 * doScroll. A MESSAGE_SCROLL run ends in justify, which starts a MESSAGE_JUSTIFY run to the
 * nearest item; that run ends in finishScrolling, which zeroes the offset and tells the scrolling
 * listeners.
 */
package com.galdaro.gateway.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器: a vertical picker that draws the items of its adapter itself. The item in the
 * middle band is the current item; it is changed by dragging, flinging or tapping above/below the
 * band, or from code with setCurrentItem. After every move the wheel settles on a whole item.
 * Changing listeners hear each change of the current item; scrolling listeners hear the start of
 * a move and the moment the wheel comes to rest.
 */
public class WheelView extends View {
	/** 可见条目数 */
	private static final int VISIBLE_ITEMS = 5;
	/**
	 * Length in ms of animated moves and of the settling after a drag or fling.
	 */
	private static final int SCROLL_DURATION = 400;
	private static final int MESSAGE_SCROLL = 0;
	private static final int MESSAGE_JUSTIFY = 1;
	private static final int TEXT_SIZE_SP = 24;
	private static final int PADDING_DP = 10;

	private NumericWheelAdapter adapter = null;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private String label = null;

	private TextPaint itemPaint;
	private TextPaint labelPaint;
	private Paint bandPaint;
	private Paint linePaint;
	private int itemHeight;
	private int padding;

	/** 当前偏移(px): >0 means the items have moved down, towards the previous item. */
	private int scrollingOffset = 0;
	/**
	 * True from the first startScrolling to the matching finishScrolling, so listeners hear one
	 * start and one finish per move.
	 */
	private boolean isScrollingPerformed = false;
	private boolean isDragging = false;
	private float lastTouchY;
	private float downY;
	private VelocityTracker velocityTracker;
	private Scroller scroller;
	private int lastScrollY;
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;

	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				context.getResources().getDisplayMetrics());
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP,
				context.getResources().getDisplayMetrics());
		itemPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextSize(textSize);
		itemPaint.setTextAlign(Paint.Align.RIGHT);
		labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextSize(textSize * 0.8f);
		labelPaint.setColor(Color.BLACK);
		bandPaint = new Paint();
		bandPaint.setColor(0x3033B5E5);
		linePaint = new Paint();
		linePaint.setColor(0xFF33B5E5);
		linePaint.setStrokeWidth(Math.max(1, textSize / 16));
		// 1.8 times the text size, and at least 1 px so the divisions in doScroll and onDraw never
		// divide by zero. For example, 24 sp at scale 2 gives 48 px text and 86 px rows.
		itemHeight = Math.max(1, (int) (textSize * 1.8f));

		scroller = new Scroller(context, new DecelerateInterpolator());
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}

	// -------------------------- 设置 --------------------------

	public void setAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		// A new adapter restarts at its first item. Layout is requested because the measured width
		// depends on the adapter's longest text.
		currentItem = 0;
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * 标签, drawn to the right of the current item.
	 */
	public void setLabel(String newLabel) {
		if (label == null || !label.equals(newLabel)) {
			label = newLabel;
			// The label width is part of the measured width, so a new label needs a new layout.
			requestLayout();
			invalidate();
		}
	}

	/**
	 * 循环: when set, the item after the last is the first again.
	 */
	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Makes index the current item, at once or by scrolling the wheel there. An index outside the
	 * items is wrapped on a cyclic wheel and ignored otherwise.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		// Taken before wrapping. On a cyclic wheel of 10 items, going from 0 to -1 therefore
		// scrolls one item back to 9 rather than nine items forward.
		int itemsToScroll = index - currentItem;
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			// Wraps in both directions: -1 becomes count - 1, and count becomes 0.
			index = ((index % count) + count) % count;
		}
		if (index == currentItem) {
			return;
		}
		if (animated) {
			scroll(itemsToScroll);
		} else {
			// An immediate change drops any partial offset, so the new item sits in the band.
			scrollingOffset = 0;
			changeItem(index);
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	// -------------------------- 滚动 --------------------------

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void changeItem(int index) {
		int old = currentItem;
		currentItem = index;
		// A copy, so a listener may add or remove listeners.
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			l.onChanged(this, old, index);
		}
	}

	private void startScrolling() {
		// Repeat calls during one move are ignored until finishScrolling clears the flag.
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				l.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		scrollingOffset = 0;
		invalidate();
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				l.onScrollingFinished(this);
			}
		}
	}

	/**
	 * Moves the items by delta px, making the item nearest the band current.
	 */
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		scrollingOffset += delta;
		// Integer division truncates towards zero, so a step is taken only once the offset passes
		// a whole row. With 86 px rows, item 5 and a +100 px move: steps 1, item 4, remainder 14
		// px.
		int steps = scrollingOffset / itemHeight;
		int pos = currentItem - steps;
		if (isCyclic) {
			pos = ((pos % count) + count) % count;
		} else if (pos < 0) {
			// Clamped at the first item: steps becomes the number of items actually available, and
			// the test below then drops any pull past the top.
			steps = currentItem;
			pos = 0;
		} else if (pos >= count) {
			steps = currentItem - count + 1;
			pos = count - 1;
		}
		// Saved before changeItem, because a listener calling setCurrentItem can zero
		// scrollingOffset; the remainder is worked out from the saved value.
		int offset = scrollingOffset;
		if (pos != currentItem) {
			changeItem(pos);
		}
		scrollingOffset = offset - steps * itemHeight;
		if (!isCyclic) {
			// No moving past the first or the last item.
			if ((currentItem == 0 && scrollingOffset > 0)
					|| (currentItem == count - 1 && scrollingOffset < 0)) {
				scrollingOffset = 0;
			}
		}
		invalidate();
	}

	/**
	 * Scrolls the wheel by a number of items (positive: towards later items).
	 */
	private void scroll(int itemsToScroll) {
		animationHandler.removeCallbacksAndMessages(null);
		scroller.forceFinished(true);
		startScrolling();
		lastScrollY = 0;
		// Negative Y moves items up, towards later items. Subtracting the current offset makes the
		// run end exactly on a whole item. Two items on with a 10 px offset and 86 px rows: -182
		// px.
		scroller.startScroll(0, 0, 0, -itemsToScroll * itemHeight - scrollingOffset, SCROLL_DURATION);
		animationHandler.sendEmptyMessage(MESSAGE_SCROLL);
	}

	/**
	 * Settles the wheel on the nearest whole item.
	 */
	private void justify() {
		animationHandler.removeCallbacksAndMessages(null);
		if (scrollingOffset == 0) {
			finishScrolling();
			return;
		}
		int delta;
		// Past half a row the wheel finishes the step to the neighbouring item; otherwise it
		// springs back. With 86 px rows, an offset of 50 moves +36 to reach the previous item, and
		// an offset of 30 moves -30 back.
		if (scrollingOffset > itemHeight / 2) {
			delta = itemHeight - scrollingOffset;
		} else if (scrollingOffset < -itemHeight / 2) {
			delta = -itemHeight - scrollingOffset;
		} else {
			delta = -scrollingOffset;
		}
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, delta, SCROLL_DURATION);
		animationHandler.sendEmptyMessage(MESSAGE_JUSTIFY);
	}

	/**
	 * Handler() binds to the looper of the thread that builds the view, so the animation frames
	 * run there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler animationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			scroller.computeScrollOffset();
			int currY = scroller.getCurrY();
			// The Scroller reports its position since its start. lastScrollY turns that into the
			// increment since the previous frame, which is why each run resets lastScrollY to 0.
			int delta = currY - lastScrollY;
			lastScrollY = currY;
			if (delta != 0) {
				doScroll(delta);
			}
			if (scroller.isFinished()) {
				if (msg.what == MESSAGE_SCROLL) {
					justify();
				} else {
					finishScrolling();
				}
			} else {
				sendEmptyMessageDelayed(msg.what, 10);
			}
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		// Stops pending frames so no scroll message reaches a detached view.
		animationHandler.removeCallbacksAndMessages(null);
		scroller.forceFinished(true);
		super.onDetachedFromWindow();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Disabled or empty wheels still consume the event, so it does not pass on to the parent.
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// A touch stops any running animation at its current offset.
			animationHandler.removeCallbacksAndMessages(null);
			scroller.forceFinished(true);
			lastTouchY = event.getY();
			downY = lastTouchY;
			isDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isDragging) {
				// Moves within the touch slop are not a drag, so a tap stays a tap.
				if (Math.abs(event.getY() - downY) < touchSlop) {
					break;
				}
				isDragging = true;
				startScrolling();
			}
			int delta = (int) (event.getY() - lastTouchY);
			if (delta != 0) {
				// Advancing by the whole-pixel delta keeps the fractional rest for the next move.
				lastTouchY += delta;
				doScroll(delta);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			float velocity = velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			if (isDragging) {
				isDragging = false;
				if (Math.abs(velocity) > minFlingVelocity) {
					lastScrollY = 0;
					// An unbounded fling from 0. doScroll clamps the ends of a non-cyclic wheel,
					// and the run ends in justify.
					scroller.fling(0, 0, 0, (int) velocity, 0, 0, -0x7FFFFFF, 0x7FFFFFF);
					animationHandler.sendEmptyMessage(MESSAGE_SCROLL);
				} else {
					justify();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// A tap above or below the band moves one item that way.
				int center = getHeight() / 2;
				// Outside the band a tap moves one item; on a non-cyclic wheel, setCurrentItem
				// ignores a move past either end.
				if (event.getY() < center - itemHeight / 2) {
					setCurrentItem(currentItem - 1, true);
				} else if (event.getY() > center + itemHeight / 2) {
					setCurrentItem(currentItem + 1, true);
				} else {
					// A tap inside the band settles any offset left by an interrupted animation.
					justify();
				}
			}
			break;
		}
		return true;
	}

	// -------------------------- 绘制 --------------------------

	private String getItemText(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return null;
		}
		if (isCyclic) {
			// Cyclic wheels wrap the index, so row -1 of 10 items shows item 9. Non-cyclic wheels
			// leave rows past the ends empty.
			index = ((index % count) + count) % count;
		} else if (index < 0 || index >= count) {
			return null;
		}
		return adapter.getItem(index);
	}

	private float getMaxTextWidth() {
		// Widths are estimated as runs of '0' as long as the adapter's longest text, or two
		// characters without an adapter.
		int len = adapter == null ? 2 : Math.max(1, adapter.getMaximumLength());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append('0');
		}
		return itemPaint.measureText(sb.toString());
	}

	private float getLabelWidth() {
		return label == null || label.length() == 0 ? 0 : labelPaint.measureText(label) + padding / 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) Math.ceil(getMaxTextWidth() + getLabelWidth()) + 2 * padding
				+ getPaddingLeft() + getPaddingRight();
		// Five rows tall: with 86 px rows, that is 430 px plus padding. resolveSize then fits the
		// size to the parent's spec.
		int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		width = Math.max(width, getSuggestedMinimumWidth());
		height = Math.max(height, getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		int centerY = h / 2;
		int top = centerY - itemHeight / 2;
		int bottom = top + itemHeight;
		canvas.drawRect(0, top, w, bottom, bandPaint);
		canvas.drawLine(0, top, w, top, linePaint);
		canvas.drawLine(0, bottom, w, bottom, linePaint);

		float maxText = getMaxTextWidth();
		float labelWidth = getLabelWidth();
		// Centres the text-plus-label block horizontally; valueRight is where the right-aligned
		// numbers end.
		float valueRight = (w - maxText - labelWidth) / 2 + maxText;
		Paint.FontMetrics fm = itemPaint.getFontMetrics();
		// Shifts the baseline so the glyphs are centred on each row's centre line.
		float textShift = -(fm.ascent + fm.descent) / 2;
		// Three rows on each side, one more than the five visible need, so a row sliding in at the
		// edge is drawn.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = getItemText(currentItem + i);
			if (text == null) {
				continue;
			}
			float y = centerY + i * itemHeight + scrollingOffset;
			// Items fade out towards the top and bottom edges.
			float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (half - 0.5f)));
			// The centre row is black only while it is less than half a row from the band.
			// setAlpha comes after setColor because setColor also sets the alpha.
			itemPaint.setColor(i == 0 && Math.abs(scrollingOffset) < itemHeight / 2 ? Color.BLACK : Color.DKGRAY);
			// Alpha falls from 255 at the centre to 51 at 2.5 rows away. A resting row two away
			// gets distance 0.8 and alpha 91.
			itemPaint.setAlpha((int) (255 * (1f - 0.8f * distance)));
			canvas.drawText(text, valueRight, y + textShift, itemPaint);
		}
		if (labelWidth > 0) {
			Paint.FontMetrics lfm = labelPaint.getFontMetrics();
			// The label sits half a padding right of the numbers, vertically centred on the band.
			canvas.drawText(label, valueRight + padding / 2, centerY - (lfm.ascent + lfm.descent) / 2, labelPaint);
		}
	}
}
