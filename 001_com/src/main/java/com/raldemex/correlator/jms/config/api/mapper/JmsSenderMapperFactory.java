package com.raldemex.correlator.jms.config.api.mapper;

/** Factory for sender-side mappers.
 * @see JmsSenderMapper
 * 
 * 
 */
public interface JmsSenderMapperFactory {
	/** Called to allow the factory to check its parameters.
	 * @throws Exception causes the configuration to fail if any
	 */
	public void init() throws Exception; 

	/** Create a new JmsSenderMapper instance. */
	public JmsSenderMapper createJmsSenderMapper();
}
