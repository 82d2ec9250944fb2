/*
 * Holds the current User with two values kept from an earlier step, a count and an href string,
 * behind plain getters and setters.
 */
package com.evrario.util;

import com.evrario.model.User;

public class UserInteraction {
	private User curUser;
	/**
	 * Java serialization skips transient fields, so after deserialization the count is 0 and the
	 * href null while curUser is restored.
	 */
	private transient int previousRecoUserCount;
	private transient String previousUserHref;

	public User getCurUser() {
		return curUser;
	}

	public void setCurUser(User curUser) { this.curUser = curUser; }

	public int getPreviousRecoUserCount() {
		return previousRecoUserCount;
	}
	public void setPreviousRecoUserCount(int previousRecoUserCount) {
		this.previousRecoUserCount = previousRecoUserCount;
	}

	public String getPreviousUserHref() { return previousUserHref; }
	public void setPreviousUserHref(String previousUserHref) {
		this.previousUserHref = previousUserHref;
	}
}
