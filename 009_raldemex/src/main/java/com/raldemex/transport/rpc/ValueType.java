package com.raldemex.transport.rpc;

/**
 * Defines the data types that the RPC mechanism will handle
 * 
 */
public enum ValueType {	
	 /**
	  * boolean
	  */
	 Boolean((byte)0), 
	 /**
	  * signed 32 bit int
	  */
	 Integer4Byte((byte)1),	
	 /**
	  * signed 64 bit int
	  */
	 Integer8Byte((byte)2), 
	 /**
	  * string with 1 byte length specifier
	  */
	 String1ByteLen((byte)3),
	 /**
	  * string with 4 byte length specifier
	  */
	 String4ByteLen((byte)4),	 
	 /**
	  * optional field
	  */
	 OptionalField((byte)5),
	 /**
	  * 8 byte float
	  */
	 Float8Byte((byte)6),
	 
	 /**
	  * list of values, all of the same type
	  */	 
	 List((byte)7),
	 
	 /**
	  * struct
	  */
	 Struct((byte)8),
	 
	 /**
	  * Byte Array
	  */
	 ByteArray((byte)9),

	 /**
	  * List of values, each of which can be a different type
	  */
	 ListAny((byte)10),

	 /**
	  * Map of keys to values
	  */
	 Map((byte)11),
	 
	 /**
	  * Null value
	  */
	 Null((byte)12),
	 
	 /**
	  * Message value
	  */
	 Message((byte)13),
	 
	 /**	 
	  * Special type to allow handling of decimals as string 	  	 
	  */
	 DecimalString((byte)14),
	 
	 /**
	  * Used for error checking when the Value type cannot be identified
	  */
	 Undefined((byte)-1);
	
	/**
	 * Byte written on the wire for this type; the values must stay in step with
	 * getValueTypeFromByteValue and with the peer.
	 */
	private final byte numericValue;

    ValueType(byte numericValue)
	{
		this.numericValue = numericValue;
	}
    
    /**
     * To get the numeric value corresponding to a given type.
     * @return numeric value.
     */
    public byte getNumericValue ()
    {
    	return this.numericValue; 
    }
    
    /**
     * Maps a wire type byte back to its constant; any byte outside 0 to 14 gives Undefined instead
     * of throwing, so callers must check for it.
     */
    public static ValueType getValueTypeFromByteValue (byte byteVal)
    {
    	ValueType valtype = Undefined;
    	
		switch (byteVal)
		{
			case 0: valtype = Boolean; break;
			case 1: valtype = Integer4Byte; break;
			case 2: valtype = Integer8Byte; break;
			case 3: valtype = String1ByteLen; break;
			case 4: valtype = String4ByteLen; break;
			case 5: valtype = OptionalField; break;
			case 6: valtype = Float8Byte; break;
			case 7: valtype = List; break;
			case 8: valtype = Struct; break;
			case 9: valtype = ByteArray; break;
			case 10: valtype = ListAny; break;
			case 11: valtype = Map; break;
			case 12: valtype = Null; break;
			case 13: valtype = Message; break;
			case 14: valtype = DecimalString; break;
			default: valtype = Undefined;break;
		}	
		
		return valtype; 			
    }
}
