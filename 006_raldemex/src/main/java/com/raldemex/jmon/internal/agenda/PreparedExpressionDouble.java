package com.raldemex.jmon.internal.agenda;

import java.io.Serializable;

/**
 * Class to represent a double prepared expression template parameter.
 *
 */
public class PreparedExpressionDouble extends PreparedExpressionParameter implements Serializable {

    // variables --------------------------------------------------------------
	public final double value;
	
    // methods ----------------------------------------------------------------

    public PreparedExpressionDouble(int position, double value) {
		// The position goes to the base class; this class adds only the double.
		super(position);
		// A primitive double is copied by value and cannot change later.
		this.value = value;
	}
	
} // END OF class PreparedExpressionDouble.
