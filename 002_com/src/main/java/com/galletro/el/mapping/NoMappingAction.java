package com.galletro.el.mapping;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.util.MappingConstants;

/**
 * <code>NoMappingAction</code> returns the same document.<br>
 * The class is not used directly, instead it is used by
 * MappingActionFactory
 *
 */
public class NoMappingAction implements MappingAction {

    /**
     * Default Constructor.
     */
    public NoMappingAction() {
        super();
    }

    /**
     * Logger.
     */
    private Logger LOG = Logger.getLogger(getClass());

    /**
     * Return the same document as received.
     *
     * @param data  The input source.
     * @param resources Resources for the action (not used).
     * @param mctx MappingContext.
     *
     * @return Object
     */
    public Object doAction(Object data, String[] resources, MappingContext mctx) {
        if (LOG.debugEnabled()) {
            LOG.debug(MessageFormatter.formatMessage(null,
                    "MAP0026", null, MappingConstants.MAP_MESSAGES));
        }
        //should return the same document
        return data;
    }

}
