/*
 * Signals a flag missing its following value; the flag is the message.
 */
package com.raldemex.engine.debugger.cli;

class InsufficientArgumentException extends Exception
{
    String argument;
    InsufficientArgumentException(String argName)
    {
        super(argName);
        argument = argName;
    }
}
