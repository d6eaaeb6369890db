/*
 * Builds a WeatherVector from SAX parse events. startDocument creates a new vector, and each
 * section start element opens a new WeatherItem in mWeatherItem. The field elements inside a
 * section copy their "data" attribute into that item, and the section's end element appends the
 * item to the vector. Read the result with getWeatherVector after parsing; before any parse it
 * returns null.
 */
package com.gartalin.HomePage;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// SAX handler that collects the weather feed into a WeatherVector
public class WeatherContentHandler extends DefaultHandler {
	private final static String TAG = "WeatherContentHandler";
	/**
	 * Replaced at every startDocument, so reusing the handler for a second parse yields a fresh
	 * vector rather than appending to the old one.
	 */
	public WeatherVector mWeatherVector = null;
	/**
	 * Set by each section start element and read by the field branches and by endElement, so field
	 * elements must come after a section element.
	 */
	public WeatherItem mWeatherItem = null;

	public WeatherVector getWeatherVector() {
		return mWeatherVector;
	}

	@Override
	public void startDocument() throws SAXException {
		Log.d(TAG, "startDocument");
		mWeatherVector = new WeatherVector();
	}

	@Override
	public void endDocument() throws SAXException {
		Log.d(TAG, "endDocument");
	}

	// Section elements start a new item; the other known elements fill the current item
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		Log.d(TAG, localName);
		// A parser without namespace awareness may pass an empty localName, so the qualified name
		// is matched instead.
		if (localName.equals("")) {
			localName = qName;
		}

		if (localName.compareTo(WeatherItem.FORECASTINFORMATION) == 0 ||
			localName.compareTo(WeatherItem.CURRENTCONDITIONS) == 0 ||
			localName.compareTo(WeatherItem.FORECASTCONDITIONS) == 0) {
			mWeatherItem = new WeatherItem(localName);
		} else if (localName.compareTo(WeatherItem.CITY) == 0) {
			// Values come from the "data" attribute, not from element text. The item's setter
			// drops a field that does not belong to its section, so city inside current_conditions
			// is lost.
			String data = atts.getValue("data");
			Log.d(TAG, data);
			mWeatherItem.setCity(data);
		} else if (localName.compareTo(WeatherItem.POSTAL_CODE) == 0) {
			String data = atts.getValue("data");
			Log.d(TAG, data);
			mWeatherItem.setCode(data);
		} else if (localName.compareTo(WeatherItem.CONDITION) == 0) {
			String data = atts.getValue("data");
			Log.d(TAG, data);
			mWeatherItem.setCondition(data);
		} else if (localName.compareTo(WeatherItem.ICON) == 0) {
			String data = atts.getValue("data");
			Log.d(TAG, data);
			mWeatherItem.setIcon(data);
		} else if (localName.compareTo(WeatherItem.TEMP_F) == 0) {
			String data = atts.getValue("data");
			Log.d(TAG, data);
			mWeatherItem.setTempF(data);
		} else if (localName.compareTo(WeatherItem.TEMP_C) == 0) {
			String data = atts.getValue("data");
			Log.d(TAG, data);
			mWeatherItem.setTempC(data);
		} else if (localName.compareTo(WeatherItem.HUMIDITY) == 0) {
			String data = atts.getValue("data");
			Log.d(TAG, data);
			mWeatherItem.setHumidity(data);
		}
		else if (localName.compareTo(WeatherItem.WIND_CONDITION) == 0) {
			String data = atts.getValue("data");
			Log.d(TAG, data);
			mWeatherItem.setWindCondition(data);
		}
		else if (localName.compareTo(WeatherItem.DAY_OF_WEEK) == 0) {
			String data = atts.getValue("data");
			Log.d(TAG, data);
			mWeatherItem.setDay(data);
		}		
		else if (localName.compareTo(WeatherItem.LOW) == 0) {
			String data = atts.getValue("data");
			Log.d(TAG, data);
			mWeatherItem.setLow(data);
		}
		else if (localName.compareTo(WeatherItem.HIGH) == 0) {
			String data = atts.getValue("data");
			Log.d(TAG, data);
			mWeatherItem.setHigh(data);
		}
	}

	// A closed section element completes the current item
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if (localName.equals("")) {
			localName = qName;
		}
		// Uses the same three section names as startElement, so each item opened there is added
		// exactly when its element closes.
		if (localName.compareTo(WeatherItem.FORECASTINFORMATION) == 0 ||
			localName.compareTo(WeatherItem.CURRENTCONDITIONS) == 0 ||
			localName.compareTo(WeatherItem.FORECASTCONDITIONS) == 0) {
			Log.d(TAG, "Finished item parse " + localName);
			// The item is not cleared afterwards; the next section start replaces mWeatherItem
			// with a new object instead.
			mWeatherVector.addItem(mWeatherItem);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Element text is not collected, because all values are read from attributes in
		// startElement.
		Log.d(TAG, "RUN HERE");
	}
}
