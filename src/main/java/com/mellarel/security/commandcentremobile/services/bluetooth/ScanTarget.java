/*
 * Describes what scan looks for: any device, or one reader. A READER target must carry a reader,
 * which the constructor enforces with FatalError; getReader throws FatalError whenever no reader
 * was given.
 */
package com.mellarel.security.commandcentremobile.services.bluetooth;

import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.items.Reader;

public class ScanTarget {
	private final TargetType mType;
	private final Reader mReader;

	public ScanTarget(TargetType type, Reader reader) {
		mType = type;
		mReader = reader;
		if (mType == TargetType.READER && mReader == null)
			throw new FatalError("Reader parameter is required for READER target type");
	}

	Reader getReader() {
		if (mReader == null)
			throw new FatalError("Called getReader on ANY targetType");
		return mReader;
	}

	TargetType getType() {
		return mType;
	}

	@Override
	public String toString() {
		return mType == TargetType.ANY ? "Any" : "Reader: " + mReader;
	}

	public enum TargetType {
		ANY,
		READER
	}
}
