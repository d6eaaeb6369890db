/*
 * Keeps WeatherItems in insertion order and counts them.
 */
package com.gartalin.HomePage;

import java.util.List;
import java.util.Vector;

public class WeatherVector {
	private int itemCount = 0;
	private List<WeatherItem> itemList = new Vector<WeatherItem>(0);

	/**
	 * Returns the count after adding, for example 1 after the first add. clear resets it along
	 * with the list.
	 */
	public int addItem(WeatherItem mWeatherItem) {
		itemList.add(mWeatherItem);
		itemCount++;
		return itemCount;
	}

	public WeatherItem getItem(int index) {
		return itemList.get(index);
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<WeatherItem> getAllItems() {
		return itemList;
	}

	public int getCount() {
		return itemList.size();
	}

	public void clear() {
		itemList.clear();
		itemCount = 0;
	}
}
