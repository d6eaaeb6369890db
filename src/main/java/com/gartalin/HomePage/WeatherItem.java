/*
 * Holds one section of the weather feed. The constructor creates only the section object that
 * matches the given element name, and the other two stay null. The outer setters and getters
 * forward each field to the section that owns it; on an item of another section a set is ignored
 * and a get returns null. The constants are the element names the SAX handler matches.
 */
package com.gartalin.HomePage;

public class WeatherItem {
	/**
	 * The first three names mark sections; the rest are fields inside them.
	 */
	public static final String FORECASTINFORMATION = "forecast_information";
	public static final String CURRENTCONDITIONS = "current_conditions";
	public static final String FORECASTCONDITIONS = "forecast_conditions";
	public static final String CITY = "city";
	public static final String POSTAL_CODE = "postal_code";
	public static final String CONDITION = "condition";
	public static final String ICON = "icon";
	public static final String TEMP_F = "temp_f";
	public static final String TEMP_C = "temp_c";
	public static final String HUMIDITY = "humidity";
	public static final String WIND_CONDITION = "wind_condition";
	public static final String DAY_OF_WEEK = "day_of_week";
	public static final String HIGH = "high";
	public static final String LOW = "low";

	/**
	 * At most one of these three is non-null, chosen in the constructor.
	 */
	public ForecastInformation mForecastInformation = null;
	public CurrentConditions mCurrentConditions = null;
	public ForecastConditions mForecastConditions = null;

	/**
	 * An unrecognised name leaves all three sections null, so every setter does nothing and every
	 * getter returns null.
	 */
	public WeatherItem(String which) {
		mForecastInformation = null;
		mCurrentConditions = null;
		mForecastConditions = null;

		if (which.equals(FORECASTINFORMATION)) {
			mForecastInformation = new ForecastInformation();
		} else if (which.equals(CURRENTCONDITIONS)) {
			mCurrentConditions = new CurrentConditions();
		} else if (which.equals(FORECASTCONDITIONS)) {
			mForecastConditions = new ForecastConditions();
		}
	}

	/**
	 * Fields of forecast_information: city and postal code.
	 */
	public class ForecastInformation {
		private String mCity = null;
		private String mPostalCode = null;

		public void setCity(String city) {
			mCity = city;
		}

		public String getCity() {
			return mCity;
		}

		public void setCode(String code) {
			mPostalCode = code;
		}

		public String getCode() {
			return mPostalCode;
		}
	}

	/**
	 * Fields of current_conditions, including both temperature scales, humidity and wind.
	 */
	public class CurrentConditions {
		private String mCondition = null;
		private String mTempF = null;
		private String mTempC = null;
		private String mHumidity = null;
		private String mIcon = null;
		private String mWindCondition  = null;
		
		public void setWindCondition(String wc) {
			mWindCondition = wc;
		}

		public String getWindCondition() {
			return mWindCondition;
		}

		public void setIcon(String icon) {
			mIcon = icon;
		}

		public String getIcon() {
			return mIcon;
		}

		public void setHumidity(String humidity) {
			mHumidity = humidity;
		}

		public String getHumidity() {
			return mHumidity;
		}

		public void setTempF(String temp) {
			mTempF = temp;
		}

		public String getTempF() {
			return mTempF;
		}

		public void setTempC(String temp) {
			mTempC = temp;
		}

		public String getTempC() {
			return mTempC;
		}

		public void setCondition(String condition) {
			mCondition = condition;
		}

		public String getCondition() {
			return mCondition;
		}
	}

	/**
	 * Fields of a forecast_conditions section: day name, low, high, condition and icon.
	 */
	public class ForecastConditions {
		private String mCondition = null;
		private String mIcon = null;
		private String mDay = null;
		private String mLow = null;
		private String mHigh = null;
	
		public void setHigh(String high) {
			mHigh = high;
		}

		public String getHigh() {
			return mHigh;
		}

		public void setLow(String low) {
			mLow = low;
		}

		public String getLow() {
			return mLow;
		}		

		public void setDay(String day) {
			mDay = day;
		}

		public String getDay() {
			return mDay;
		}

		public void setIcon(String icon) {
			mIcon = icon;
		}

		public String getIcon() {
			return mIcon;
		}

		public void setCondition(String condition) {
			mCondition = condition;
		}

		public String getCondition() {
			return mCondition;
		}
	}

	/**
	 * High, low and day exist only in forecast conditions; on other items they are dropped.
	 */
	public void setHigh(String high) {
		if (mForecastConditions != null) {
			mForecastConditions.setHigh(high);
		}
	}

	public String getHigh() {
		return mForecastConditions != null ? mForecastConditions.getHigh() : null;
	}

	public void setLow(String low) {
		if (mForecastConditions != null) {
			mForecastConditions.setLow(low);
		}
	}

	public String getLow() {
		return mForecastConditions != null ? mForecastConditions.getLow() : null;
	}	

	public void setDay(String day) {
		if (mForecastConditions != null) {
			mForecastConditions.setDay(day);
		}
	}

	public String getDay() {
		return mForecastConditions != null ? mForecastConditions.getDay(): null;
	}
	
	/**
	 * Wind, temperatures and humidity exist only in current conditions.
	 */
	public void setWindCondition(String wc) {
		if (mCurrentConditions != null) {
			mCurrentConditions.setWindCondition(wc);
		}
	}

	public String getWindCondition() {
		return mCurrentConditions != null ? mCurrentConditions.getWindCondition()
				: null;
	}
	
	public void setTempF(String temp) {
		if (mCurrentConditions != null) {
			mCurrentConditions.setTempF(temp);
		}
	}

	public String getTempF() {
		return mCurrentConditions != null ? mCurrentConditions.getTempF()
				: null;
	}

	public void setTempC(String temp) {
		if (mCurrentConditions != null) {
			mCurrentConditions.setTempC(temp);
		}
	}

	public String getTempC() {
		return mCurrentConditions != null ? mCurrentConditions.getTempC()
				: null;
	}

	public void setHumidity(String humidity) {
		if (mCurrentConditions != null) {
			mCurrentConditions.setHumidity(humidity);
		}
	}

	public String getHumidity() {
		return mCurrentConditions != null ? mCurrentConditions.getHumidity()
				: null;
	}

	/**
	 * Icon and condition exist in both current and forecast sections, and current conditions is
	 * checked first. For example, on a forecast_conditions item setIcon stores into
	 * mForecastConditions, and getIcon returns it from there.
	 */
	public void setIcon(String icon) {
		if (mForecastInformation == null) {
			if (mCurrentConditions != null) {
				mCurrentConditions.setIcon(icon);
			} else if (mForecastConditions != null) {
				mForecastConditions.setIcon(icon);
			}
		}
	}

	/**
	 * Follows the same order as setIcon: null for forecast information, otherwise current
	 * conditions, then forecast conditions.
	 */
	public String getIcon() {
		return mForecastInformation != null ? null
				: mCurrentConditions != null ? mCurrentConditions.getIcon()
						: mForecastConditions != null ? mForecastConditions
								.getIcon() : null;
	}

	/**
	 * Same routing as setIcon, so getCondition reads from the section that this method wrote to.
	 */
	public void setCondition(String condition) {
		if (mForecastInformation == null) {
			if (mCurrentConditions != null) {
				mCurrentConditions.setCondition(condition);
			} else if (mForecastConditions != null) {
				mForecastConditions.setCondition(condition);
			}
		}
	}

	public String getCondition() {
		return mForecastInformation != null ? null
				: mCurrentConditions != null ? mCurrentConditions
						.getCondition() : mForecastConditions != null ? mForecastConditions
						.getCondition() : null;
	}

	/**
	 * City and postal code are kept only on forecast-information items.
	 */
	public void setCity(String city) {
		if (mForecastInformation != null) {
			mForecastInformation.setCity(city);
		}
	}

	public String getCity() {
		return mForecastInformation != null ? mForecastInformation.getCity()
				: null;
	}

	public void setCode(String code) {
		if (mForecastInformation != null) {
			mForecastInformation.setCode(code);
		}
	}

	public String getCode() {
		return mForecastInformation != null ? mForecastInformation.getCode()
				: null;
	}
}
