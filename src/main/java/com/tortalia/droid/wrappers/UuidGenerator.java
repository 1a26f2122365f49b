package com.tortalia.droid.wrappers;

import com.tortalia.core.util.IUUIDGenerator;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Random (version 4) UUIDs from java.util.UUID, in their 36-character text form.
 */
public class UuidGenerator implements IUUIDGenerator {

	private static final long serialVersionUID = 1L;

	/**
	 * The 8-4-4-4-12 hex form, either case.
	 */
	private static final Pattern UUID_PATTERN = Pattern.compile(
			"^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

	@Override
	public String getClassName() {
		return getClass().getName();
	}

	@Override
	public String stringify() {
		return toString();
	}

	@Override
	public String getRandomUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * A null value is not a UUID.
	 */
	@Override
	public boolean isUUID(String value) {
		return value != null && UUID_PATTERN.matcher(value).matches();
	}
}
