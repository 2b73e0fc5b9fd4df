package com.raldemex.jmon;

import com.raldemex.jmon.internal.CorrelatorSupport;
import com.raldemex.jmon.internal.JMonApplicationClassLoader;
import com.raldemex.jmon.internal.agenda.PreparedExpressionBoolean;
import com.raldemex.jmon.internal.agenda.PreparedExpressionDouble;
import com.raldemex.jmon.internal.agenda.PreparedExpressionLocation;
import com.raldemex.jmon.internal.agenda.PreparedExpressionLong;
import com.raldemex.jmon.internal.agenda.PreparedExpressionParameter;
import com.raldemex.jmon.internal.agenda.PreparedExpressionString;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A class representing a prepared event expression to be used for listening for
 * a specific event pattern. An expression set up programmatically is passed to
 * a listener to be invoked when the pattern occurs.
 */

public class PreparedEventExpression extends EventExpression implements Serializable {
	
	/** The stored preparedEventExpressionTemplate. */
	private PreparedEventExpressionTemplate template;
	
	/** ClassLoader of the first listener added, used for listener removal. */
	private JMonApplicationClassLoader jmonClassLoader;

	/** Whether this expression has listeners. */
	private boolean hasListeners;
	
	/** The arrayList Object to hold all the parameters from when they are set to when the first listener is added. */
	private ArrayList params;

	/** The array of {@link PreparedExpressionParameter} providing the parameters for the expression. */
	private PreparedExpressionParameter[] paramArray;

	/**
	 * Constructor used to instantiate the object.
	 * @param templateObject the template corresponding to this prepared expression
	 */
	protected PreparedEventExpression(PreparedEventExpressionTemplate templateObject) {
		super(templateObject.getTemplateString());
		template=templateObject;
		hasListeners=false;
		// Parameters build up here until the first listener is added, and then they are fixed.
		params = new ArrayList();
	}

	/** Returns a description of this instance and its template.
	 * @return the description string
	 */
	public String toString() {
		// This text names the template rather than the expression, unlike
		// EventExpression.toString.
		return "Instance of PreparedEventExpressionTemplate("+template+")";
	}

	/** INTERNAL: put the parameter to the arraylist params for later use
	 * @param param a PreparedExpressionParameter instance to set
	 * @throws PreparedEventExpressionException if listeners are already attached
	 */
	private void setField(PreparedExpressionParameter param) throws PreparedEventExpressionException {
		// Once a listener is attached the parameters are fixed, so any later set call throws
		// instead of being ignored.
		if(hasListeners){
			throw new PreparedEventExpressionException("Attempt to set parameters of expression with attached listeners");
		}
		// Setting the same position twice adds two entries; nothing here removes the earlier one.
		params.add(param);
	}

	/** Sets the double value of the field indicated by the specified position.
	 * @param position Integer index of the field to set.
	 * @param value Double value to set the field to.
	 * @throws PreparedEventExpressionException if listeners are already attached
	 */
	public void setDouble(int position, double value) throws PreparedEventExpressionException{
		setField(new PreparedExpressionDouble(position, value));
	}
		
	/** Sets the Long value of the field indicated by the specified position.
	 * @param position Integer index of the field to set.
	 * @param value Long value to set the field to.
	 * @throws PreparedEventExpressionException if listeners are already attached
	 */
	public void setLong(int position, long value) throws PreparedEventExpressionException{
		setField(new PreparedExpressionLong(position, value));
	}

	/** Sets the String value of the field indicated by the specified position.
	 * @param position Integer index of the field to set.
	 * @param value String value to set the field to.
	 * @throws PreparedEventExpressionException if listeners are already attached
	 */
	public void setString(int position, String value) throws PreparedEventExpressionException{
		setField(new PreparedExpressionString(position, value));
	}
	
	/** Sets the Boolean value of the field indicated by the specified position.
	 * @param position Integer index of the field to set.
	 * @param value Boolean value to set the field to.
	 * @throws PreparedEventExpressionException if listeners are already attached
	 */
	public void setBoolean(int position, boolean value) throws PreparedEventExpressionException{
		setField(new PreparedExpressionBoolean(position, value));
	}
	
	/** Sets the Location value of the field indicated by the specified position.
	 * @param position Integer index of the field to set.
	 * @param value Location value to set the field to.
	 * @throws PreparedEventExpressionException if listeners are already attached
	 */
	public void setLocation(int position, Location value) throws PreparedEventExpressionException{
		setField(new PreparedExpressionLocation(position, value));
	}


	/**
	 * When adding the first listener with addMatchListener, the parameters set so far
	 * are fixed into the paramArray array of {@link PreparedExpressionParameter}
	 * and can no longer be changed.
	 *
	 * @param listenerToAdd object capable of handling match events
	 */
	public void addMatchListener(MatchListener listenerToAdd){
		// Only the first listener fixes the parameters and keeps its class loader; later listeners
		// reuse the same paramArray.
		if(!hasListeners){
			this.jmonClassLoader = (JMonApplicationClassLoader) listenerToAdd.getClass().getClassLoader();
			paramArray = new PreparedExpressionParameter[params.size()];
			params.toArray(paramArray);
			// After clearing, params stays empty, and hasListeners blocks any further set calls.
			params.clear();
			hasListeners=true;
		}
		// This calls the prepared form of addMatchListener, not EventExpression.addMatchListener,
		// so that method's own loader field stays null.
		CorrelatorSupport.addPreparedMatchListener(this, this.template, listenerToAdd, paramArray);
	}
	
	/** Remove all match listeners on a PreparedEventExpression object. */
	public void removeAllMatchListeners(){
		// This checks the loader field of this class, which hides the one in EventExpression.
		if (jmonClassLoader != null) {
			CorrelatorSupport.removeAllMatchListeners(this, jmonClassLoader);
		}
	}
}
