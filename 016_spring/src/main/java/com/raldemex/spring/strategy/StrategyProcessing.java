package com.raldemex.spring.strategy;

/**
 * Identifies a runtime component as opting into pre-processing DOM based Spring XML configuration
 * and therefore requires to export its associated property place holder strategy.
 * 
 * Property place holder strategy is a xml document DOM based pre-processor, and is distinct from a
 * property place holder post-processor.
 * 
 * Used internally in the {@link StrategyProcessingDefinitionDocumentReader} to determine whether
 * XML preprocessing is to be invoked.
 */
public interface StrategyProcessing
{
	/**
	 * May return null, and the document reader then skips preprocessing.
	 */
	public StrategyProcessor getPropertyPlaceholderStrategy();
}
