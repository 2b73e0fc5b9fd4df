package com.raldemex.jmon.internal.agenda;

import java.io.Serializable;

/**
 * Class to represent a string prepared expression template parameter.
 *
 */
public class PreparedExpressionString extends PreparedExpressionParameter implements Serializable {

    // variables --------------------------------------------------------------
	public final String value;
	
    // methods ----------------------------------------------------------------

    public PreparedExpressionString(int position, String value) {
		// The position goes to the base class; this class adds only the string.
		super(position);
		// Strings are immutable, so storing the reference is enough; null is accepted.
		this.value = value;
	}
	
} // END OF class PreparedExpressionString.
