/*
 * Holds candidate-tagged information: a subject hash, a sender and a progress state, serialized by
 * Gson under the keys "hash", "from" and "state". Only the state can change after construction,
 * via setState. The classifier reads the state to decide whether to score a message again.
 */
package com.eldaren.email.filter.information;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.filter.FilterTag;

public class CandidateInformation extends EmailInformation {

	@Expose
	@SerializedName("hash")
	private int mSubjectHash;
	@Expose
	@SerializedName("from")
	private String mFrom;
	@Expose
	@SerializedName(value = "state")
	private CandidateState mState;

	public CandidateInformation(int subjectHash, String from, CandidateState state) {
		super(FilterTag.CANDIDATE);
		mSubjectHash = subjectHash;
		mState = state;
		this.mFrom = from;
	}

	public int getSubjectHash() {
		return mSubjectHash;
	}

	public CandidateState getState() {
		return mState;
	}

	public String getFrom() {
		return mFrom;
	}

	public void setState(CandidateState state) {
		mState = state;
	}
	

	/**
	 * The classifier scores NOT_CLASSIFIED and CLASSIFIED candidates again but leaves PROPOSED and
	 * REJECTED ones untouched.
	 */
	public enum CandidateState {
		NOT_CLASSIFIED,
		CLASSIFIED,
		PROPOSED,
		REJECTED,
	}
}
