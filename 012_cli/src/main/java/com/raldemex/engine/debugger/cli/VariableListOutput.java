/*
 * Flattens a map of member lists into a single list that holds each member's name, type name and
 * initialized flag. The three renderers then emit one line per member, showing its name and type.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.util.CollectionUtil;
import com.raldemex.util.Resources;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("nls")
class VariableListOutput implements DebuggerOutputData
{
	/**
	 * The constructor fills this list once, and the output methods only read it.
	 */
	ArrayList<Member> memberList = new ArrayList<>();
	@SuppressWarnings("hiding")
	class Member
	{
		String name;
		String type;
		boolean initialized;

		Member(final String name, final String type, final boolean initialized)
		{
			this.name = name;
			this.type = type;
			this.initialized = initialized;
		}
	}

	@SuppressWarnings("deprecation")
	VariableListOutput(final HashMap<String,ArrayList<IMember>> membersIn) throws DebugException
	{
		// Keys are visited in the order that CollectionUtil.sortedList returns and each key's
		// members in list order, so members under the same key stay adjacent.
		for (final String k : CollectionUtil.sortedList(membersIn.keySet()))
		{
			for (final IMember member : membersIn.get(k))
			{
				this.memberList.add(new Member(member.getName(), member.getTypeName(), member.isInitialized()));
			}
		}
	}

	@Override
	public String text_output(final Resources resources)
	{
		String out = new String("");
		for (final Member member : memberList)
		{
			out += resources.getStringWithDefault("Main.data.variablename", "{0} {1}\n", member.name, member.type);
		}
		return out;
	}
	@Override
	public String verbose_text_output(final Resources resources)
	{
		String out = new String("");
		for (final Member member : this.memberList)
		{
			out += resources.getStringWithDefault("Main.data.variablename.verbose", "{0} {1}\n", member.name, member.type);
		}

		return out;
	}

	@Override
	public String raw_output(final String start)
	{
		String out = new String("");
		for (final Member member : this.memberList)
		{
			// Start "> " with member x of type int gives "> VariableList;x;type;int".
			out += start+"VariableList;"+member.name+";type;"+member.type+"\n";
		}
		return out;
	}
}
