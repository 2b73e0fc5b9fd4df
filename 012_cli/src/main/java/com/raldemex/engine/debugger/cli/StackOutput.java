/*
 * Captures a stack as a list of frame outputs and renders it in three forms. Plain and verbose
 * text add a localized wrapper line after every frame, while raw output joins the frames' raw
 * lines with no separator.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IStackFrame;
import com.raldemex.util.Resources;

import java.util.ArrayList;

@SuppressWarnings("nls")
class StackOutput implements DebuggerOutputData
{
	ArrayList<FrameOutput> frameList = new ArrayList<>();
	StackOutput(IStackFrame[] frameList) throws DebugException
	{
		// Each frame gets its zero-based position in the array, so the first element gets 0 and
		// the third gets 2.
		long i = 0;
		for (IStackFrame frame : frameList)
		{
			this.frameList.add(new FrameOutput(frame, i));
			i++;
		}
	}
	@Override
	public String text_output(Resources resources)
	{
	  String out = new String("");
	  for (FrameOutput frameOutput : frameList)
	  {
	  	out += frameOutput.text_output(resources);
	  	out += resources.getStringWithDefault("Main.data.stackframe.wrapper", "---\n");
	  }
	  return out;
	}
	@Override
	public String verbose_text_output(Resources resources)
	{
		String out = new String("");
	  for (FrameOutput frameOutput : frameList)
		{
		  	out += frameOutput.verbose_text_output(resources);
		  	out += resources.getStringWithDefault("Main.data.stackframe.wrapper", "---\n");
		}
	  return out;
	}
	@Override
	public String raw_output(final String start)
	{
		String out = new String("");
	  for (FrameOutput frameOutput : frameList)
	  {
	  	out += frameOutput.raw_output(start);
	  }
	  return out;
	}
}
