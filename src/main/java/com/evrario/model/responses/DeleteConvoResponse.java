/*
 * Carries the single deleted flag that Gson reads from a reply. It stays false if the key is
 * absent.
 */
package com.evrario.model.responses;

import com.google.gson.annotations.Expose;

public class DeleteConvoResponse {

	@Expose
	private boolean deleted;

	public boolean getDeleted() {
		return deleted;
	}
}
