package com.galletro.el.expression;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.util.MappingConstants;

import javax.el.ExpressionFactory;
import javax.el.ValueExpression;

/**
 * The factory to create expressions
 *
 */
public class ELExpressionFactory {

    /**
     * The factory is created once and shared by all callers. Expressions are created against the
     * ExpressionContext passed in.
     */
    private static ExpressionFactory factory = ExpressionFactory.newInstance();
    private static Logger LOG = Logger.getLogger(ELExpressionFactory.class);
    /**
     * Creates an {@link ELExpression} from the given string.
     *
     * @param context
     *            the {@link ExpressionContext} instance containing the resolvers
     *            and functions used currently in the current context.
     * @param expressionstring
     *            the {@link String} containing the expression to be assigned to
     *            the ELExpression.
     *
     * @return ExpressionElement type for this elExpression expression
     */
    public static ELExpression createExpression(ExpressionContext context, String expressionstring) {
    	// The log call runs before the trim, so a null string reaches the formatter first and then
    	// fails on trim().
    	if (LOG.debugEnabled()) {
    		LOG.debug(MessageFormatter.formatMessage(null, "MAP102", new String[] {expressionstring}, MappingConstants.MAP_MESSAGES));
    	}
    	
        expressionstring = expressionstring.trim();
        // The expected type is Object, so the evaluation result is returned uncoerced.
        return new ELExpression(factory.createValueExpression(context, expressionstring, Object.class));
    }
    
    /**
     * Creates a {@link ValueExpression} that wraps the given value.
     *
     * @param value
     *            the {@link Object} to wrap.
     *
     * @return the {@link ValueExpression} evaluating to the given value
     */
    public static ValueExpression createValueExpression(Object value) {
        if (LOG.debugEnabled()) {
            // A null value throws here when debug logging is enabled.
            LOG.debug(MessageFormatter.formatMessage(null, "MAP103", new String[] {value.toString()}, MappingConstants.MAP_MESSAGES));
        }
        return factory.createValueExpression(value, Object.class);
    }
    
}
