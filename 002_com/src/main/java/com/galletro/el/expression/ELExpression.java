package com.galletro.el.expression;

import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.MappingActionException;
import com.galletro.el.util.MappingConstants;

import javax.el.ELException;
import javax.el.PropertyNotFoundException;
import javax.el.ValueExpression;

/**
 * The definition of the EL expression to be used for reads/writes with values.
 * This is used internally and not with validation of the expression considered.
 *
 */
public class ELExpression {

    private ValueExpression valueExpression;

    /**
     * Creates an EL Expression given the ValueExpression implementation.
     *
     * @param expression
     *            the expression to use.
     */
    public ELExpression(ValueExpression expression){
        valueExpression = expression;
    }

    /**
     * Evaluates an expression using the {@link ExpressionContext} provided and
     * returns the result. If the evaluation result is null, returns null.
     *
     * @param context
     *            the {@link ExpressionContext} implementation to have the
     *            resolvers and functions registered for the expression.
     *
     * @return {@link Object} the value object on evaluating the expression
     */
    public Object getValue(ExpressionContext context) {
        // The context is published on the thread so that resolvers and methods invoked during
        // evaluation can reach it. It is always cleared afterwards, so it does not leak to later
        // work on a pooled thread.
        ExpressionActionExecutor.setThreadLocalELContext(context);

        try {
            return valueExpression.getValue(context);
        } catch (PropertyNotFoundException pnfe) {
            // A missing property is rethrown as a plain ELException whose formatted message
            // carries the expression text.
            throw new ELException(MessageFormatter.formatMessage(null, "EXPR0102", new String[] { valueExpression.getExpressionString(), pnfe.getMessage() },
                    MappingConstants.MAP_MESSAGES));
        } catch (ELException e) {
            // An Error wrapped by the EL implementation is unwrapped so that it propagates as
            // itself.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            // The cause's message is appended only when it is not already part of the outer
            // message, which avoids repeating it.
            if (e.getCause() instanceof MappingActionException && !e.getMessage().contains(e.getCause().getMessage())) {
                throw new ELException(e.getMessage() + ": " + e.getCause().getMessage(), e);
            }
            throw e;
        } finally {
            ExpressionActionExecutor.setThreadLocalELContext(null);
        }
    }

    /**
     * Sets an expression using the {@link ExpressionContext} provided and sets
     * the value.
     *
     * @param context
     *            the {@link ExpressionContext} implementation to have the
     *            resolvers and functions registered for the expression.
     * @param value
     *            the {@link Object} object to set for the expression.
     */
    public void setValue(ExpressionContext context, Object value) {
        ExpressionActionExecutor.setThreadLocalELContext(context);

        try {
            valueExpression.setValue(context, value);
        } finally {
            ExpressionActionExecutor.setThreadLocalELContext(null);
        }
    }

    @Override
    public String toString() {
        return valueExpression.getExpressionString();
    }
}
