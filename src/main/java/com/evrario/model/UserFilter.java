/*
 * Holds search filter settings (an age range, a distance and a rank string) as values fixed at
 * construction, with fields marked @Expose for Gson.
 */
package com.evrario.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class UserFilter implements Serializable {

	@Expose
	private int min_age;
	@Expose
	private int max_age;
	@Expose
	private int distance;
	@Expose
	private String rank;

	public UserFilter(int min_age, int max_age, int distance, String rank) {
		super();
		this.min_age = min_age;
		this.max_age = max_age;
		this.distance = distance;
		this.rank = rank;
	}

	public int getDistance() {
		return distance;
	}

	public int getMax_age() {
		return max_age;
	}

	public int getMin_age() {
		return min_age;
	}

	public String getRank() {
		return rank;
	}

	/**
	 * Compares the rank case-insensitively: "t" gives 1, "l" gives 2, and a null, empty or any
	 * other rank gives 0. A null filter throws NullPointerException.
	 */
	public static int getTypeChoice(UserFilter filter) {
		int userChoice = 0;
		if (!TextUtils.isEmpty(filter.getRank())) {
			if (filter.getRank().equalsIgnoreCase("t")) {
				userChoice = 1;
			} else if (filter.getRank().equalsIgnoreCase("l")) {
				userChoice = 2;
			}
		}

		return userChoice;
	}
}
