package com.galletro.adapters.config.jms;

import com.raldemex.util.Logger;

/**
 * Deprecated stub for class formerly known as
 * {@link com.galletro.adapters.config.jms.JmsSenderSettings}, retained for backwards compatibility.
 *
 * @see com.raldemex.correlator.jms.config.JmsSenderSettings
 */
@Deprecated
public class JmsSenderSettings extends com.raldemex.correlator.jms.config.JmsSenderSettings {

    private static final Logger LOGGER = Logger.getLogger(JmsSenderSettings.class);

    /**
     * Logs a warning on every instantiation, so each settings bean that still names this class
     * produces its own warning. The implicit superclass constructor runs before the warning.
     */
    public JmsSenderSettings() {
        // getClass() gives the runtime class, so a subclass of this stub would be named in the
        // message, not this class.
        LOGGER.warn("Use of Correlator-JMS bean "
                + this.getClass().getName()
                + " is now deprecated; please change your configuration file to use "
                + com.raldemex.correlator.jms.config.JmsSenderSettings.class.getName()
                + " instead");
    }

}
