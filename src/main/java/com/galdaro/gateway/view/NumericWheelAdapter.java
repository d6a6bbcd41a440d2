package com.galdaro.gateway.view;

/**
 * Items of a WheelView: the whole numbers min..max, written with an optional format such as
 * "%02d".
 */
public class NumericWheelAdapter {
	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	/**
	 * Text of the item at index, or null outside 0..count-1.
	 */
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			return format != null ? String.format(format, value) : Integer.toString(value);
		}
		return null;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	/**
	 * Length of the longest item text, used to size the wheel.
	 */
	public int getMaximumLength() {
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int len = Integer.toString(max).length();
		if (minValue < 0) {
			len++;
		}
		if (format != null) {
			len = Math.max(len, Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length()));
		}
		return len;
	}
}
