package com.raldemex.jmon.internal.agenda;

import java.io.Serializable;

/**
 * Class to represent a prepared expression template parameter.
 *
 */
public abstract class PreparedExpressionParameter implements Serializable {

    // variables --------------------------------------------------------------
	public final int position;
	
    // methods ----------------------------------------------------------------

    public PreparedExpressionParameter(int position) {
		// The position is stored with no range check, so negative or duplicate positions are
		// accepted here.
		this.position = position;
	}
	
} // END OF class PreparedExpressionParameter.
