package com.raldemex.util;

class CommonNativeMethods 
{
	static {
		try{
			// Falls back to the versioned library name; if both loads fail the error from the
			// second propagates and this class cannot initialize.
			System.loadLibrary("apcommon"); 
		} catch(UnsatisfiedLinkError ule) {
			try{
				System.loadLibrary("apcommon10.5");
			} catch(UnsatisfiedLinkError uletoo) {
				throw uletoo;
			}
		}
	}
	// Gets the current time from the native apcommon library.
	public static native double getMicroTime();
}
