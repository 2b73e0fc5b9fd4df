package com.raldemex.jmon.annotation;

import com.raldemex.jmon.internal.asm.JMonJarXMLAnnotationProcessor;
import com.raldemex.util.Logger;

import java.io.File;
import java.util.Arrays;

/**
 * Main function of this class takes a directory containing class files with JMON annotations
 * and processes them, optionally writing a JMON descriptor to an output file.
 *
 */
public class DirectoryProcessor
{
	private static final Logger logger = Logger.getLogger(DirectoryProcessor.class);
	
	private static final String usage = 
		"Usage: java " + DirectoryProcessor.class.getName() + 
		" [-r] -d <directory> [-o <filename>] \n" + 
		"   -r   recursively visit each directory under <directory>\n" + 
		"   -d   visit all classfiles (.class) in <directory>\n" +
		"   -o   write output JMON descriptor to <filename>\n";

	private DirectoryProcessor()
	{
		// prevent instance creation and heritance
	}

	/**
	 * Process directory containing Java class files with JMON annotations.
	 * 
	 * @param args Command line arguments.
	 */
	public static void main(String[] args)
	{
		// Print out version and copyright info
		System.out.println ("Raldemex JMON Directory Processor version 10.5.4.1.386484");
		System.out.println ();
		System.out.println ("Copyright (c) 2013-2020 Example Vendor Ltd, Sampletown, Exampleland and/or Example Vendor USA \nInc., Otherville, ZZ, USA, and/or its subsidiaries and/or its affiliates and/or \ntheir licensors. \nUse, reproduction, transfer, publication or disclosure is prohibited except as \nspecifically provided for in your License Agreement with Example Vendor Ltd.");
		System.out.println ();
		System.out.flush ();

		// Process args: -d <directory>, optional -r and -o <filename>

		boolean error = false;
		boolean recursive = false;
		File startingDirectory = null, outputFile = null;;
		
		logger.info("DirectoryProcessor called with arguments: "+Arrays.toString(args));
		
		for (int i=0 ; i < args.length; i++)
		{
			if ("-r".equals(args[i]))
			{
				recursive = true;
			}
			else if ("-d".equals(args[i]))
			{
				++i; //check we have another arg
				// A second -d is an error rather than overriding the first; the same check catches
				// a trailing -d with no value after it.
				if(null != startingDirectory || i >= args.length)
				{
					error=true;
					System.err.println("Error in -d usage.");
					break;
				}
				startingDirectory = new File(args[i]);
			}
			else if ("-o".equals(args[i]))
			{
				++i; //check we have another arg
				// As with -d, a repeated -o or a trailing -o with no filename is rejected.
				if(null != outputFile || i >= args.length)
				{
					error=true;
					System.err.println("Error in -o usage.");
					break;
				}
				outputFile = new File(args[i]);
			}
			else
			{
				// Any unrecognised argument, including a stray value not preceded by -d or -o,
				// stops parsing and prints the usage.
				error = true;
				System.err.println("Error unknown option. args[" + i + "] : " + args[i]); 
				break;
			}
		}

		// -d is the only required option; -r and -o may be left out, in which case outputFile
		// stays null and no descriptor is written.
		if (error || null == startingDirectory)
		{
			System.err.println(usage);
			// Exit code 1 means bad arguments; 2 is used below for failures while processing.
			System.exit(1);
		}

		// Run 
		try
		{	JMonJarXMLAnnotationProcessor processor = new  JMonJarXMLAnnotationProcessor();
			processor.processDirectory(startingDirectory,recursive,outputFile);
			
			System.out.println("Successfully processed directory: \"" + startingDirectory.getAbsolutePath() + "\".");
			if(outputFile != null)
				System.out.println("Created output file: \"" + outputFile.getAbsolutePath() + "\".");
		} 
		catch (Exception e)
		{
			logger.error("Error processing files: ", e);
			System.err.println("Error processing files: ");
			e.printStackTrace();
			// Any exception from processing ends the program with exit code 2 after it has been
			// logged and printed.
			System.exit(2);
		}
		
	}
}
