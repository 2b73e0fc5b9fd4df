/*
 * Captures each given member's name, type name and value string at construction, in list order.
 * Text forms print name, type and value per member through resource formats. Raw output writes two
 * lines per member, one for the type and one for the value.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.util.Resources;

import java.util.ArrayList;

@SuppressWarnings("nls")
class VariableOutput implements DebuggerOutputData
{
	ArrayList<singlevar> vars=new ArrayList<>();
	@SuppressWarnings("hiding")
	class singlevar
	{
		String name;
		String type;
		String value;

		/**
		 * The value string is read here, so later output shows the value at capture time, not a
		 * fresh read.
		 */
		singlevar(final IMember member) throws DebugException
		{
			this.name=member.getName();
			this.type=member.getTypeName();
			this.value=member.getValue().getValueString();
		}
	}

	VariableOutput(final ArrayList<IMember> memberList) throws DebugException
	{
		for (final IMember member : memberList)
		{
			this.vars.add(new singlevar(member));
		}
	}

	@Override
	public String text_output(final Resources resources)
	{
		String out = new String("");
		for(final singlevar var : this.vars)
		{
			out+=resources.getStringWithDefault("Main.data.variable", "{0} {1} {2}\n", var.name, var.type, var.value);
		}
		return out;

	}

	@Override
	public String verbose_text_output(final Resources resources)
	{
		String out = new String("");
		for(final singlevar var : this.vars)
		{
			out+=resources.getStringWithDefault("Main.data.variable.verbose", "{0} {1} {2}\n", var.name, var.type, var.value);
		}
		return out;
	}

	@Override
	public String raw_output(final String start)
	{
		String out = new String("");
		for(final singlevar var : this.vars)
		{
			// Member x of type int with value 5 gives Variable;x;type;int and then
			// Variable;x;value;5, each after start.
			out+=start + "Variable;"+var.name+";type;"+var.type+"\n"
			+start + "Variable;"+var.name+";value;"+var.value+"\n";
		}
		return out;
	}
}
