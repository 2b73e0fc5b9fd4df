/*
 * Carries a flag and its unparsable value; the flag is the message.
 */
package com.raldemex.engine.debugger.cli;

class InvalidArgumentException extends Exception
{
    String argument,value;
    InvalidArgumentException(String argName,String argValue)
    {
        super(argName);
        argument = argName;
        value = argValue;
    }
}
