/*
 * Records one finished training session as a row. It holds the training type, the right and wrong
 * ids as strings, and a creation timestamp in whole Unix seconds that each constructor sets.
 */
package com.obtatec.obtatec.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "Training")
public class Training extends Model {

	@Column(name = "TrainingType")
	public String trainingType;

	@Column(name = "Timestamp")
	public String timestamp;

	@Column(name = "CorrectIds")
	public String correctIds;

	@Column(name = "BadIds")
	public String badIds;

	public Training() {
		super();
		timestamp = getCurrentTimestamp();
	}
	
	public Training(String tt, String cIds) {
		super();
		timestamp = getCurrentTimestamp();
		trainingType = tt;
		correctIds = cIds;
		badIds = "";
	}
	
	public Training(String tt, String cIds, String bIds) {
		super();
		timestamp = getCurrentTimestamp();
		trainingType = tt;
		correctIds = cIds;
		badIds = bIds;
	}

	private String getCurrentTimestamp() {
		// Integer division truncates, so 12,345,678 ms becomes "12345".
		return Long.toString(new Date().getTime() / 1000);
	}
}
