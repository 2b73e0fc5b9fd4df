/*
 * Layers argument values over a fallback ArgumentState. Each getter answers from this object's own
 * stored values when the name is present, and otherwise delegates to the substate.
 */
package com.raldemex.engine.debugger.cli;

/** A version of argument state that can read values that were set
 * in another version of an argument state.
 * 
 *
 */
class IndirectableArgumentState extends ArgumentState
{
    ArgumentState substate;
    IndirectableArgumentState(ArgumentState substate)
    {
        this.substate = substate;
    }
    
    long getIntegerValue(String name)
    {
        if( integerArgumentValues.containsKey(name) )
        {
            return integerArgumentValues.get(name).longValue();
        }
        else
        {
            return substate.getIntegerValue(name);
        }
    }
    
    String getStringValue(String name)
    {
        if(stringArgumentValues.containsKey(name))
        {
            return stringArgumentValues.get(name);
        }
        else
        {
            return substate.getStringValue(name);
        }
    }
    
    /**
     * A flag held here can only add true; when it is absent, the substate decides, so a flag set
     * there cannot be cleared at this level.
     */
    boolean getBool(String name)
    {
        if(booleanArgumentValues.contains(name))
        {
            return true;
        }
        else
        {
            return substate.getBool(name);
        }
    }
}
