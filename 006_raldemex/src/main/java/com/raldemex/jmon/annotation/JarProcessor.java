package com.raldemex.jmon.annotation;

import com.raldemex.jmon.internal.asm.JMonJarXMLAnnotationProcessor;
import com.raldemex.util.Logger;

import java.io.File;

/**
 * Processes a JAR file containing Java class files with JMON annotations.
 *
 */
public class JarProcessor
{
	private static final Logger logger = Logger.getLogger(JarProcessor.class);
	
	private JarProcessor()
	{
		// prevent instance creation and heritance
	}

	/**
	 * Process Jar file containing Java class files with JMON annotations.
	 * 
	 * @param args Command line arguments.
	 */
	public static void main(String[] args)
	{
		// Print out version and copyright info
		System.out.println("Raldemex JMON Jar Processor version 10.5.4.1.386484");
		System.out.println();
		System.out.println("Copyright (c) 2013-2020 Example Vendor Ltd, Sampletown, Exampleland and/or Example Vendor USA \nInc., Otherville, ZZ, USA, and/or its subsidiaries and/or its affiliates and/or \ntheir licensors. \nUse, reproduction, transfer, publication or disclosure is prohibited except as \nspecifically provided for in your License Agreement with Example Vendor Ltd.");
		System.out.println();
		System.out.flush ();
		
		// Exactly one argument, the JAR path, is accepted; no options are parsed.
		if (args.length!=1) 
		{
			System.err.printf("Usage: java %s <jar file>\n", JarProcessor.class.getName());
			// Exit code 1 means bad arguments; 2 is used below for processing failures.
			System.exit(1);
		}
		try
		{	
			File jarToBeModified = new File(args[0]);
			JMonJarXMLAnnotationProcessor processor = new JMonJarXMLAnnotationProcessor();
			// The JAR named on the command line is processed as given; the tool takes no separate
			// output path.
			processor.processJar(jarToBeModified);
			logger.info("Successfully processed JMON Jar file: \"" + jarToBeModified.getAbsolutePath() + "\".");
			System.out.println("Successfully processed JMON Jar file: \"" + jarToBeModified.getAbsolutePath() + "\".");
		}
		catch (Exception e)
		{
			logger.error("Failed to process JMON Jar file: ", e);
			System.err.println("Failed to process JMON Jar file: ");
			e.printStackTrace();
			// Any failure is logged, its stack trace is printed, and the program exits with code
			// 2.
			System.exit(2);
		}
	}
}
