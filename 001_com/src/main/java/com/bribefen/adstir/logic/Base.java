/*
 * Holds only a protected Context, which stays null until a subclass assigns it.
 */
package com.bribefen.adstir.logic;

import android.content.Context;

/**
 * Common base of the logic classes: the context that each one sets and reads its preferences
 * through.
 */
public abstract class Base {
	protected Context context;
}
