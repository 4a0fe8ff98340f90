/*
 * Abstract fragment base that forces subclasses to accept a Listener; the Listener interface
 * itself declares no methods.
 */
package com.example.carrule.view.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments: the host activity registers itself through addListener.
 */
public abstract class CarRuleBaseFragment extends Fragment {
	public interface Listener {
	}

	public abstract void addListener(Listener l);
}
