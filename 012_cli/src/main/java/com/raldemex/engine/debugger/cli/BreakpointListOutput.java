/*
 * Wraps an array of breakpoints for output by turning each into a BreakpointOutput up front, then
 * renders every format by joining the entries' renderings in array order.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IBreakpoint;
import com.raldemex.util.Resources;

import java.util.ArrayList;

class BreakpointListOutput implements DebuggerOutputData {
	ArrayList<BreakpointOutput> list = new ArrayList<BreakpointOutput>();
	
	/**
	 * Every breakpoint's location is read here, so a DebugException comes up while the object is
	 * built rather than while it is rendered.
	 */
	BreakpointListOutput(IBreakpoint[] breakpointList) throws DebugException {
		for(IBreakpoint breakpoint : breakpointList) {
			list.add(new BreakpointOutput(breakpoint));
		}
	}
	
	public String text_output(Resources resources) {
		String out = new String("");
		for(BreakpointOutput bpOut : list) {
			out += bpOut.text_output(resources);
		}
		return out;
	}

	public String verbose_text_output(Resources resources) {
		String out = new String("");
		for(BreakpointOutput bpOut : list) {
			out += bpOut.verbose_text_output(resources);
		}
		
		return out;
	}
	
	/**
	 * Each entry's records get the same prefix, and an empty list gives an empty string.
	 */
	public String raw_output(String start) {
		String out = new String("");
		for(BreakpointOutput bpOut : list) {
			out += bpOut.raw_output(start);
		}
		
		return out;
	}
};
