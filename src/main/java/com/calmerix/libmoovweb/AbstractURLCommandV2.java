package com.calmerix.libmoovweb;

/**
 * Base class for URL commands that support both version 1 and version 2.
 * 
 */
public abstract class AbstractURLCommandV2 extends AbstractURLCommandV1 {

	@Override
	public boolean supportWebCutVersion(int myVersion) {
		boolean output = false;
		if (myVersion == 1 || myVersion == 2) {
			output = true;
		}
		return output;
	}

}
