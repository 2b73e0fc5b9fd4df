package com.raldemex.jmon;

import java.io.Serializable;

/**
 * Interface used for identifying classes to load as part of a JMon-based project in the correlator.
 */
public interface Monitor extends Serializable {

    /** Called when this Monitor is loaded into a correlator. */
	public void onLoad();

}
