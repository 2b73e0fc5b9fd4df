package com.raldemex.jmon.internal.agenda;

import java.io.Serializable;

/**
 * Class to represent a boolean prepared expression template parameter.
 *
 */
public class PreparedExpressionBoolean extends PreparedExpressionParameter implements Serializable {

    // variables --------------------------------------------------------------
	public final boolean value;
	
    // methods ----------------------------------------------------------------

    public PreparedExpressionBoolean(int position, boolean value) {
		// The position is stored by the base class and kept separate from the value.
		super(position);
		// A primitive boolean is copied by value, so it cannot change later.
		this.value = value;
	}
	
} // END OF class PreparedExpressionBoolean.
