/*
 * Filter that tags every message NORMAL without inspecting it and serializes any information to an
 * empty string.
 */
package com.eldaren.email.filter.impl;

import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.filter.EmailFilter;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.information.EmailInformation;

public class DefaultEmailFilter extends EmailFilter {
	@Override
	public EmailInformation getInformation(IMessage msg) {
		return new EmailInformation(FilterTag.NORMAL);
	}

	@Override
	public void classify(IMessage msg) {
		// Stores a new NORMAL information on the message itself, whereas getInformation only
		// returns one.
		msg.setInformation(new EmailInformation(FilterTag.NORMAL));
	}

	@Override
	public String serialize(EmailInformation information) {
		// The information passed in is ignored.
		return "";
	}
}
