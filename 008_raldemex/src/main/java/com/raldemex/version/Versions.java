package com.raldemex.version;

/**
 * User-visible version, copyright, and trademark details for all Raldemex 
 * tools, libraries, etc. 
 */
public interface Versions {

	/**
	 * One-line legal pointer with no line breaks. It names the same two places, the notices page
	 * and the installation root, that close the last paragraph of SAG_COPYRIGHT, so both should
	 * change together.
	 */
	public static final String SAG_EULA_TEXT = "For Northwind Labs Legal Notices please refer to: <http://northwind.example/licenses> and/or in the root installation directory of the licensed product(s).";
	public static final String SAG_COPYRIGHT = "Copyright © 2013-2020 Northwind Labs, Lakeside, Examplia and/or Northwind Labs Americas Corp., Riverton, XY, Examplia, and/or its subsidiaries and/or its affiliates and/or their licensors.\n"
			+ "\n"
			+ "The name Northwind Labs and all Northwind Labs product names are either trademarks or registered trademarks of Northwind Labs and/or Northwind Labs Americas Corp. and/or its subsidiaries and/or its affiliates and/or their licensors. Other company and product names mentioned herein may be trademarks of their respective owners.\n"
			+ "\n"
			+ "Detailed information on trademarks and patents owned by Northwind Labs and/or its subsidiaries is located at http://northwind.example/licenses.\n"
			+ "\n"
			+ "This software may include portions of third-party products. For third-party copyright notices, license terms, additional rights or restrictions, please refer to \"License Texts, Copyright Notices and Disclaimers of Third Party Products\". For certain specific third-party license restrictions, please refer to section E of the Legal Notices available under \"License Terms and Conditions for Use of Northwind Labs Products / Copyright and Trademark Notices of Northwind Labs Products\". These documents are part of the product documentation, located at http://northwind.example/licenses and/or in the root installation directory of the licensed product(s).";
	/**
	 * Single line with no trailing period or newline, so it appears exactly as written wherever it
	 * is placed.
	 */
	public static final String RALDEMEX_SUPPORT_CONTACT = "Please contact Northwind Labs Global Support (http://support.northwind.example)";
	/**
	 * Two paragraphs separated by a blank line, taken from the middle of SAG_COPYRIGHT. This lets
	 * the trademark text be shown on its own; any wording change must also be made there.
	 */
	public static final String LEGAL_TRADEMARK_PATENT_DECLARATION = "The name Northwind Labs and all Northwind Labs product names are either trademarks or registered trademarks of Northwind Labs and/or Northwind Labs Americas Corp. and/or its subsidiaries and/or its affiliates and/or their licensors. Other company and product names mentioned herein may be trademarks of their respective owners.\n"
			+ "\n"
			+ "Detailed information on trademarks and patents owned by Northwind Labs and/or its subsidiaries is located at http://northwind.example/licenses.";
	/**
	 * One paragraph with no newline, identical to the last paragraph of SAG_COPYRIGHT. The escaped
	 * quotes keep the two document titles quoted in the output.
	 */
	public static final String LEGAL_THIRD_PARTY_DECLARATION = "This software may include portions of third-party products. For third-party copyright notices, license terms, additional rights or restrictions, please refer to \"License Texts, Copyright Notices and Disclaimers of Third Party Products\". For certain specific third-party license restrictions, please refer to section E of the Legal Notices available under \"License Terms and Conditions for Use of Northwind Labs Products / Copyright and Trademark Notices of Northwind Labs Products\". These documents are part of the product documentation, located at http://northwind.example/licenses and/or in the root installation directory of the licensed product(s).";
	/** Copyright notice (in single-line format) */
	public static final String COPYRIGHT_SINGLE_LINE = "Copyright (c) 2013-2020 Northwind Labs, Lakeside, Examplia and/or Northwind Labs Americas Corp., Riverton, XY, Examplia, and/or its subsidiaries and/or its affiliates and/or their licensors. Use, reproduction, transfer, publication or disclosure is prohibited except as specifically provided for in your License Agreement with Northwind Labs.";

	/** Copyright notice (in multi-line format) */
	public static final String COPYRIGHT_MULTI_LINE = "Copyright (c) 2013-2020 Northwind Labs, Lakeside, Examplia and/or Northwind Labs \n"
			+ "Americas Corp., Riverton, XY, Examplia, and/or its subsidiaries and/or its affiliates and/or \n"
			+ "their licensors. \n"
			+ "Use, reproduction, transfer, publication or disclosure is prohibited except as \n"
			+ "specifically provided for in your License Agreement with Northwind Labs.";

	/** Copyright notice (in single-line format) */
	public static final String COPYRIGHT = "Copyright (c) 2013-2020 Northwind Labs, Lakeside, Examplia and/or Northwind Labs Americas Corp., Riverton, XY, Examplia, and/or its subsidiaries and/or its affiliates and/or their licensors. Use, reproduction, transfer, publication or disclosure is prohibited except as specifically provided for in your License Agreement with Northwind Labs.";

	/** Platform version and basic build details. */
	public static final String PLATFORM_VERSION = "10.5.4.1.386484";
	
	/** Four digit version */
	public static final String PLATFORM_FOUR_DIGIT_VERSION = "10.5.4.1";
	
	/** Build configuration name and build ID. */
	public static final String BUILD_NUMBER = "rel/10.5.4.x@386484";

	/** Platform name */
	public static final String PLATFORM_NAME = "Raldemex";

	/** Installer version */
	public static final String INSTALLER_VERSION = "10.5";

	/** Library version */
	public static final String LIBRARY_VERSION = "10.5";
	
	/** Version of the UM support used on this platform */
	public static final String UM_VERSION = "10.5.0";

	/** Event Modeler name */
	public static final String EVENT_MODELER_NAME = "Event Modeler";

	/** Event Modeler short name */
	public static final String EVENT_MODELER_SHORTNAME = "EMdlr";
    
    /** Block Builder name */
    public static final String BLOCK_BUILDER_NAME = "Block Builder";

    /** Block Builder short name */
    public static final String BLOCK_BUILDER_SHORTNAME = "BB";

	/** Dashboard Runtime name */
	public static final String DASHBOARD_RUNTIME_NAME = "Dashboard Runtime";

	/** Dashboard Runtime short name */
	public static final String DASHBOARD_RUNTIME_SHORTNAME = "DR";

	/** Deployment Tool name */
	public static final String DEPLOYMENT_TOOL_NAME = "Deployment Tool";

	/** Deployment Tool short name */
	public static final String DEPLOYMENT_TOOL_SHORTNAME = "DT";

	/** Dashboard Wizard name */
	public static final String DASHBOARD_WIZARD_NAME = "Dashboard Wizard";

	/** Dashboard Wizard short name */
	public static final String DASHBOARD_WIZARD_SHORTNAME ="DW";
	
	/** Dashboard Studio name */
    public static final String DASHBOARD_STUDIO_NAME = "Dashboard Studio";

    /** Dashboard Studio short name */
    public static final String DASHBOARD_STUDIO_SHORTNAME ="DS";

	/** Raldemex Studio name */
	public static final String RALDEMEX_STUDIO_NAME = "Raldemex";

	/** Opening text of the notice for running without a license file */
	public static final String COMMUNITY_EDITION_NAME = "Without a license file the correlator"; 
}
