package com.raldemex.correlator.jms.config.api.mapper;

/** Factory for a JmsReceiverMapper.
 * 
 * 
 */
public interface JmsReceiverMapperFactory {
	/** Called to allow the factory to check its parameters.
	 * @throws Exception causes the configuration to fail if any. */
	public void init() throws Exception;
	
	/** Construct a JmsReceiverMapper.
	 */
	public JmsReceiverMapper createJmsReceiverMapper();
}
