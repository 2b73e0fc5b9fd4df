package com.raldemex.jmon.internal.agenda;

import com.raldemex.jmon.Location;

import java.io.Serializable;

/**
 * Class to represent a Location prepared expression template parameter.
 *
 */
public class PreparedExpressionLocation extends PreparedExpressionParameter implements Serializable {

    // variables --------------------------------------------------------------
	public final Location value;
	
    // methods ----------------------------------------------------------------

    public PreparedExpressionLocation(int position, Location value) {
		// The position goes to the base class; the value is handled below.
		super(position);
		// Cloning keeps later changes to the caller's Location from reaching this parameter. A
		// null value throws NullPointerException.
		this.value = (Location) value.clone();
	}
	
} // END OF class PreparedExpressionLocation.
