package com.galletro.caf.service.expression.el;

import com.raldemex.util.Logger;
import com.galletro.caf.service.mapping.DefaultParameter;
import com.galletro.caf.service.mapping.DefaultParameterMap;
import com.galletro.caf.service.mapping.Parameter;
import com.galletro.caf.service.mapping.ParameterMap;
import com.galletro.caf.util.ClassUtils;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.caf.util.string.StringUtil;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.expression.foreach.EachValueHolder;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.context.ThreadLocalContexts;
import com.galletro.el.util.MappingConstants;

import javax.el.ELContext;

/**
 * ConstantExpressionResolver is used to hold a variable, which is used as an
 * input parameter to one or more expressions. Constants will be stored in a
 * RuleContext, as parameters, that are common to all the rules being executed.
 * 
 * Use of this element resolver avoids creation of a path in the
 * EVENT/Body for storing the variable/constant as a value of the element in the
 * EVENT/Body. This implementation takes care of storing the value of the element
 * in a thread local rule context, for use by all rules being executed. Expression example:
 * "constant.P8" indicates that P8 is constant and should be remembered as a
 * parameter named "P8". "constant.append.P8" appends the value to an existing
 * parameter named "P8".
 *
 */
public class ConstantExpressionResolver extends BaseELResolver {

	protected Logger LOG;
	private String CONSTANT = "constant";
	private String CONSTANT_APPEND = "constant_append";
	private String APPEND = "append";

	/**
	 * A default constructor
	 */
	public ConstantExpressionResolver() {

		LOG = Logger.getLogger(this.getClass());

	}

	@Override
	protected boolean isResolvable(Object base) {
		// Both "constant" and "constant_append" count as resolvable bases, so the append marker
		// reaches setValue.
		boolean result = (base != null) && base.equals(CONSTANT)
				|| (base != null) && base.equals(CONSTANT_APPEND);
		return result;
	}

	protected boolean isResolvable(Object base, Object property) {
		// A null base with "constant" starts the expression.
		if ((base == null) && CONSTANT.equals(property)) {
			return true;
		}
		return isResolvable(base);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.el.ELResolver#getValue(javax.el.ELContext, java.lang.Object,
	 * java.lang.Object)
	 */
	@Override
	public Object getValue(ELContext context, Object base, Object property) {

		Object result = null;

		if (isResolvable(base, property)) {
			if (base == null) {
				// "constant" at the root resolves to the marker string itself, which then becomes
				// the base for the next property.
				result = CONSTANT;
			} else if (base.equals(CONSTANT) && (property instanceof String)
					&& property.equals(APPEND)) {
				// "constant.append" yields the append marker; any other property under "constant"
				// leaves the result null and unresolved.
				result = CONSTANT_APPEND;
			}
		}
		if (result != null) {
			context.setPropertyResolved(true);
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.el.ELResolver#setValue(javax.el.ELContext, java.lang.Object,
	 * java.lang.Object, java.lang.Object)
	 */
	@Override
	public void setValue(ELContext context, Object base, Object property,
			Object value) {

		// Log debug message
		if (LOG.debugEnabled()) {

			String[] args = new String[3]; // message parameters for format
			// This cast throws ClassCastException when debug is on and the property is not a
			// String.
			args[0] = (String) property;
			args[1] = (base == null) ? null : base.toString();
			args[2] = (value == null) ? null : value.toString();

			LOG.debug(MessageFormatter.formatMessage(null,
					"MAP012", args,
					MappingConstants.MAP_MESSAGES));
		}

		if (isResolvable(context, base, property)) {

			// A for-each holder is unwrapped so the stored value is the current item.
			if (value instanceof EachValueHolder) {
				EachValueHolder valueHolder = (EachValueHolder) value;
				value = valueHolder.getValue();
			}
			// Values that are not wrapper types are stored as strings.
			if (value != null && !ClassUtils.isWrapperType(value.getClass())) {
				StringUtil stringUtil = new StringUtil();
				value = stringUtil.objectToString(value);
			}
			if (base != null) {
				if (base.equals(CONSTANT)) {
					RuleContext ruleContext = ThreadLocalContexts
							.getThreadLocalContext("RULE_CONTEXT",
									RuleContext.class);
					ParameterMap paramMap = (ParameterMap) ruleContext
							.getContextObject(ParameterMap.class);
					// The parameter map is created lazily and kept in the thread's rule context,
					// so every rule on this thread sees it.
					if (paramMap == null) {
						paramMap = new DefaultParameterMap();
						ruleContext.addContextObject(ParameterMap.class,
								paramMap);
					}
					if (property instanceof String) {
						String name = (String) property;
						Parameter param = paramMap.getParameter(name);
						if (param == null) {
							param = new DefaultParameter();
							param.setParameterName(name);
							param.setParameterValue(value);

							paramMap.addParameter(param);
						} else {
							// Setting an existing name replaces its value.
							param.setParameterValue(value);
						}
						context.setPropertyResolved(true);
					}
				} else if (base.equals(CONSTANT_APPEND)) {
					RuleContext ruleContext = ThreadLocalContexts
							.getThreadLocalContext("RULE_CONTEXT",
									RuleContext.class);
					ParameterMap paramMap = (ParameterMap) ruleContext
							.getContextObject(ParameterMap.class);
					if (paramMap == null) {
						paramMap = new DefaultParameterMap();
						ruleContext.addContextObject(ParameterMap.class,
								paramMap);
					}
					if (property instanceof String) {
						Object objToAppend = value;
						String name = (String) property;
						Parameter param = paramMap.getParameter(name);
						if (param == null) {
							param = new DefaultParameter();
							param.setParameterName(name);
							param.setParameterValue(objToAppend);
							paramMap.addParameter(param);
						} else {
							Object paramObject = param.getParameterValue();
							// If either value is null nothing is appended; with "ab" stored and
							// "c" appended the parameter becomes a StringBuffer holding "abc".
							if (paramObject != null && objToAppend != null) {
								StringBuffer stringBuffer = new StringBuffer();
								stringBuffer.append(paramObject);
								stringBuffer.append(objToAppend);
								param.setParameterValue(stringBuffer);
							}
						}
						context.setPropertyResolved(true);
					}
				}
			}
		}

	}

}
