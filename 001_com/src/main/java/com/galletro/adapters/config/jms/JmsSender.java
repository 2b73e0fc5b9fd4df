package com.galletro.adapters.config.jms;

import com.raldemex.util.Logger;

/**
 * Deprecated stub for class formerly known as
 * {@link com.galletro.adapters.config.jms.JmsSender}, retained for backwards compatibility.
 *
 * @see com.raldemex.correlator.jms.config.JmsSender
 */
@Deprecated
public class JmsSender extends com.raldemex.correlator.jms.config.JmsSender {

    private static final Logger LOGGER = Logger.getLogger(JmsSender.class);

    /**
     * Logs a warning on every instantiation, so each bean in a configuration file that still names
     * this class produces its own warning. The implicit superclass constructor runs first.
     */
    public JmsSender() {
        // getClass() gives the runtime class, so a subclass of this stub would be named in the
        // message instead.
        LOGGER.warn("Use of Correlator-JMS bean "
                + this.getClass().getName()
                + " is now deprecated; please change your configuration file to use "
                + com.raldemex.correlator.jms.config.JmsSender.class.getName()
                + " instead");
    }

}
