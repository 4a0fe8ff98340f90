/*
 * A RecyclerView subclass that adds nothing; its two-argument constructor is the one layout
 * inflation calls to build it from XML.
 */
package com.example.carrule.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The RecyclerView that the detail layout names.
 */
public class myRecyclerView extends RecyclerView {
	public myRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
