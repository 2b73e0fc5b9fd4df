/*
 * Parses a flag whose next command-line token is an integer and stores the value under the flag's
 * long name.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.I18N;

/** An argument type which asserts that a following argument is an integer.
 * 
 *
 */
class IntegerArgument extends Argument
{
    IntegerArgument(String longname,String shortname)
    {
        super(longname,shortname);
    }
    
    /**
     * On success the index moves past both flag and value: at index 0 of "--port 9000" it stores
     * 9000 and moves to 2. A missing token or unparsable value throws without moving the index.
     */
    void process(CommandLineState state,ArgumentState argState) throws InvalidArgumentException,InsufficientArgumentException
    {
        int index = state.getIndex();
        if(index + 1 < state.getCliSize())
        {
            try
            {
                argState.setIntegerValue(longName, I18N.parseLocalisedInteger(state.getCli(index+1)).intValue());
            }
            catch (NumberFormatException nfe)
            {
                throw new InvalidArgumentException(state.getCli(index) , state.getCli(index+1));
            }
            state.setIndex(index+2);
        }
        else
        {
            throw new InsufficientArgumentException(state.getCli(index));
        }
    }
}
