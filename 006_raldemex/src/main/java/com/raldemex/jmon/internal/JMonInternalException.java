package com.raldemex.jmon.internal;

import com.raldemex.util.CompoundException;

/**
 * This exception is used to pass exception details over the JNI.
 */
public class JMonInternalException extends CompoundException {

    /**
     * Constructor
     */
    public JMonInternalException()
    {
        super();
    }

    /**
     * Constructor
     */
    public JMonInternalException(java.lang.String str)
    {
        super(str);
    }

    /**
     * Constructor
     */
    public JMonInternalException(java.lang.Throwable t)
    {
        super(t);
    }

    /**
     * Constructor
     */
    public JMonInternalException(java.lang.String str, java.lang.Throwable t)
    {
        super(str, t);
    }
    
}
