/*
 * Three placement modes that layer specs choose from.
 */
package com.garsator.android.livewallpaper.config;

public enum Alignment {
	FIX,
	OFFSET,
	CENTER
}
