/*
 * Gives each step store that extends it the protected WalkTableHelper field helper.
 */
package com.lorsaria.tau.pedometer.data.history;

import com.lorsaria.tau.pedometer.data.WalkTableHelper;

/*
 * Base of the stores that keep their rows in a WalkTableHelper table
 */
public abstract class StepStoreBase {
	protected WalkTableHelper	helper;
}
