package com.melrolia.foxcloud.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One request parameter's values, as FoxCloudClient puts them into its parameter map.
 */
public class FoxDriveArrayList {
	private List<String> list = new ArrayList<String>();

	public FoxDriveArrayList(String value) {
		list.add(value);
	}

	/**
	 * Keeps the array's order, one value per element. A null array throws.
	 */
	public FoxDriveArrayList(String[] values) {
		list.addAll(Arrays.asList(values));
	}

	public List<String> getArrayList() {
		return list;
	}
}
