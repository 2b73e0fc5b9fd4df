package com.galletro.el.mapping;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.util.MappingConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>MappingActionFactory</code> class.
 * This class provides MappingAction instances registered by action name.
 *
 */
public class MappingActionFactory {

    /**
     * XPath action key.
     */
    public static final String XPATH = "XPATH";

    /**
     * Xsl Action.
     */
    public static final String XSLT =  "XSLT";

    /**
     * Map to store mapping actions.
     */
    private static Map<String, MappingAction> map =
            new HashMap<String, MappingAction>();

    /**
     * Logger.
     */
    private static Logger LOG = Logger.getLogger(MappingActionFactory.class);

    /**
     * Fetches the existing mapping action for the given action name, or
     * registers and returns a default (no mapping) action under that name.
     * @param actionString  Action name.
     * @return              action instance.
     */
    private static synchronized MappingAction createMappingAction(String actionString) {

        // Lookups upper-case the name, so "xslt" and "XSLT" share one entry.
        Object obj = null;

        // map is the local Map on this class for storing Mapping strategies.
        if ((obj = map.get(actionString.toUpperCase())) != null) {
            return (MappingAction) obj;
        }


        // An unknown name is stored with a pass-through action, so later lookups of that name
        // return the same instance.
        MappingAction defaultAction = new NoMappingAction();

        map.put(actionString.toUpperCase(), defaultAction);

        return defaultAction;
    }

    /**
     * Gets the mapping action registered under the given name.
     * The client should check whether it is null.
     * @param actionString
     *          Action name
     * @return MappingAction
     *              Instance of an action class, or null if none is registered
     */
    public static synchronized MappingAction getMappingAction(String actionString) {
        // Built-ins are seeded lazily whenever the map is empty, including after cleanUp.
        if (map.isEmpty()) {
            map.put(XSLT,  new XsltMappingAction());
            map.put(XPATH, new XpathMappingAction());
        }
        // No default is created here; an unknown name returns null.
        MappingAction action = map.get(actionString.toUpperCase());
        return action;
    }

    /**
     * This method provides an alternative to configure an action instance
     * by passing the instance. This instance can later the retrieved using
     * 'actionString' used here.
     * @param actionString
     *          'actionType' used to locate action instance
     * @param actionObject
     *          Action Object implementing a desired functionality
     * @throws MappingException
     *          If 'null' instance is passed
     * */

    public static synchronized void setMappingAction(String actionString, Object actionObject)
    throws MappingException {
        // Seeding first keeps the built-ins present even when this call is the first to touch the
        // map.
        if (map.isEmpty()) {
            map.put(XSLT,  new XsltMappingAction());
            map.put(XPATH, new XpathMappingAction());
        }
        if (actionObject == null) {
            throw new MappingException(
                    MessageFormatter.formatMessage(null,
                            "MAP0024", null, MappingConstants.MAP_MESSAGES));
        }
        // A non-MappingAction object is only logged and leaves any existing entry unchanged.
        if (actionObject instanceof MappingAction) {
            MappingAction action = (MappingAction) actionObject;
            map.put(actionString.toUpperCase(), action);
        } else {
            LOG.warn(
                    MessageFormatter.formatMessage(null,
                            "MAP0032", new Object[] { actionObject },
                            MappingConstants.MAP_MESSAGES));
        }
    }

    /**
     * Clean up resources used.
     */
    public static synchronized void cleanUp() {
        // After this the next get or set call re-seeds only XSLT and XPATH; custom actions are
        // lost.
        map.clear();
    }
}
