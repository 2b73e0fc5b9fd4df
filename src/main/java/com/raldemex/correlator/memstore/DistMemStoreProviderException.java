package com.raldemex.correlator.memstore;

/**
 * Thrown by a distributed memory-store provider when it is wrongly configured or its store
 * cannot be reached or used. Unchecked, so that table and factory methods can throw it without
 * declaring it.
 */
public class DistMemStoreProviderException extends RuntimeException {
	/**
	 * Throwable is Serializable; a fixed id keeps the serialized form of this class stable.
	 */
	private static final long serialVersionUID = 1L;

	public DistMemStoreProviderException(String message) {
		super(message);
	}

	public DistMemStoreProviderException(Throwable cause) {
		super(cause);
	}

	public DistMemStoreProviderException(String message, Throwable cause) {
		super(message, cause);
	}
}
