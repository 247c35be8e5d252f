/*
 * An ArrayList subclass that adds only a serialVersionUID.
 */
package com.dalbevio.groups.entity;

import java.util.ArrayList;

/**
 * 列表类: an ArrayList, so it can travel as a parcelable array list extra.
 */
public class SocialRaysList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;
}
