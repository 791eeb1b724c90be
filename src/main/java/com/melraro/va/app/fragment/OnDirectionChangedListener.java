package com.melraro.va.app.fragment;

/**
 * Receives the joystick direction; returning false leaves the direction unchanged, so the next
 * move reports it again.
 */
interface OnDirectionChangedListener {
	
	/**
	 * -2 left, -1 top, 1 bottom, 2 right
	 * @param direction
	 * @return true if handled
	 */
	public boolean onDirectionChanged(byte direction);
	
}
