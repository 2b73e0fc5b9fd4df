package com.raldemex.jmon.internal.agenda;

import java.io.Serializable;

/**
 * Class to represent a long prepared expression template parameter.
 *
 */
public class PreparedExpressionLong extends PreparedExpressionParameter implements Serializable {

    // variables --------------------------------------------------------------
	public final long value;
	
    // methods ----------------------------------------------------------------

    public PreparedExpressionLong(int position, long value) {
		// The position goes to the base class; this class adds only the long.
		super(position);
		// A primitive long is copied by value and cannot change later.
		this.value = value;
	}
	
} // END OF class PreparedExpressionLong.
