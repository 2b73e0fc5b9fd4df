package com.raldemex.version;

/**  
 *
 *	Raldemex Platform component versions.
 * 
 */
public interface Versions {
	/** Raldemex copyright multi line notice */
	public static final String COPYRIGHT_MULTI_LINE = "Copyright (c) 2013-2021 Vendorco, Exampleburg, Examplia and/or Vendorco Americas \n"
		+ "LLC, Sampleton, EX, Examplia, and/or its subsidiaries and/or its affiliates and/or \n" 
		+ "their licensors. \n"
		+ "Use, reproduction, transfer, publication or disclosure is prohibited except as \n"
		+ "specifically provided for in your License Agreement with Vendorco.";

	/**
	 * Same wording as the multi-line notice above, joined with spaces instead of newlines, so it
	 * can go where one line of text is needed.
	 */
	public static final String COPYRIGHT_SINGLE_LINE = "Copyright (c) 2013-2021 Vendorco, Exampleburg, Examplia and/or Vendorco Americas LLC, Sampleton, EX, Examplia, and/or its subsidiaries and/or its affiliates and/or their licensors. Use, reproduction, transfer, publication or disclosure is prohibited except as specifically provided for in your License Agreement with Vendorco.";

	public static final String COPYRIGHT = "Copyright (c) 2013-2021 Vendorco, Exampleburg, Examplia and/or Vendorco Americas LLC, Sampleton, EX, Examplia, and/or its subsidiaries and/or its affiliates and/or their licensors. Use, reproduction, transfer, publication or disclosure is prohibited except as specifically provided for in your License Agreement with Vendorco.";
	
	/**
	 * Points the reader to the legal notices, both online and in the root installation directory.
	 */
	public static final String SAG_EULA_TEXT = "For Vendorco Legal Notices please refer to: <http://vendorco.example/licenses> and/or in the root installation directory of the licensed product(s).";
	public static final String SAG_COPYRIGHT = "Copyright \u00a9 2013-2021 Vendorco, Exampleburg, Examplia and/or Vendorco Americas LLC, Sampleton, EX, Examplia, and/or its subsidiaries and/or its affiliates and/or their licensors.\n\nThe name Vendorco and all Vendorco product names are either trademarks or registered trademarks of Vendorco and/or its subsidiaries and/or its affiliates and/or their licensors. Other company and product names mentioned herein may be trademarks of their respective owners.\n\nDetailed information on trademarks and patents owned by Vendorco and/or its subsidiaries is located at http://vendorco.example/licenses.\n\nThis software may include portions of third-party products. For third-party copyright notices, license terms, additional rights or restrictions, please refer to \"License Texts, Copyright Notices and Disclaimers of Third Party Products\". For certain specific third-party license restrictions, please refer to section E of the Legal Notices available under \"License Terms and Conditions for Use of Vendorco Products / Copyright and Trademark Notices of Vendorco Products\". These documents are part of the product documentation, located at http://vendorco.example/licenses and/or in the root installation directory of the licensed product(s).";
	
	/**
	 * Holds a whole sentence with the support address in parentheses, not a bare address.
	 */
	public static final String RALDEMEX_SUPPORT_CONTACT = "Please contact Vendorco Global Support (https://support.vendorco.example)";
	
	/** Raldemex legal multi-line trademark/patent declaration in English */
	 public static final String LEGAL_TRADEMARK_PATENT_DECLARATION =
			 "The name Vendorco and all Vendorco product names are either trademarks or registered trademarks of Vendorco and/or its subsidiaries and/or its affiliates and/or their licensors. Other company and product names mentioned herein may be trademarks of their respective owners.\n"
					 + "\n" + "Detailed information on trademarks and patents owned by Vendorco and/or its subsidiaries is located at http://vendorco.example/licenses.";

	 
	/** Raldemex legal multi-line third party declaration in English */
	 public static final String LEGAL_THIRD_PARTY_DECLARATION =
			 "This software may include portions of third-party products. For third-party copyright notices, license terms, additional rights or restrictions, please refer to \"License Texts, Copyright Notices and Disclaimers of Third Party Products\". For certain specific third-party license restrictions, please refer to section E of the Legal Notices available under \"License Terms and Conditions for Use of Vendorco Products / Copyright and Trademark Notices of Vendorco Products\". These documents are part of the product documentation, located at http://vendorco.example/licenses and/or in the root installation directory of the licensed product(s).";	

	/** Full platform version number */
	public static final String PLATFORM_VERSION = "10.11.1.0.396665";
	
	
	/**
	 * The first four digits of the product release version.
	*/
	public static final String PLATFORM_FOUR_DIGIT_VERSION = "10.11.1.0";

	
	/** Build number */
	public static final String BUILD_NUMBER = "rel/10.11.1.x@396665";
	

	/**
	 * Has the same value as RALDEMEX_STUDIO_NAME further down; the two are independent literals.
	 */
	public static final String PLATFORM_NAME = "Raldemex";
	
	/** Version release to be used by installers */
	public static final String INSTALLER_VERSION = "10.11";
	
	/** Version to be used with java libraries. */
	public static final String LIBRARY_VERSION = "10.11"; 
	
	/** Universal Messaging version */
	public static final String UM_VERSION = "10.11.0";

	/**
	 * product names
	 */
	public static final String DASHBOARD_RUNTIME_NAME = "Dashboard Runtime";
    /**
     * Four of the product names below have a matching short code made of their initials, for
     * example "Dashboard Runtime" gives "DR".
     */
    public static final String DASHBOARD_RUNTIME_SHORTNAME = "DR";

	/**
	 * Likewise, "Deployment Tool" pairs with "DT" on the next line.
	 */
	public static final String DEPLOYMENT_TOOL_NAME = "Deployment Tool";
	public static final String DEPLOYMENT_TOOL_SHORTNAME = "DT";
	public static final String DASHBOARD_WIZARD_NAME = "Dashboard Wizard";
	public static final String DASHBOARD_WIZARD_SHORTNAME = "DW";

	/**
	 * "Dashboard Studio" pairs with "DS"; RALDEMEX_STUDIO_NAME below has no short code.
	 */
	public static final String DASHBOARD_STUDIO_NAME = "Dashboard Studio";
	public static final String DASHBOARD_STUDIO_SHORTNAME = "DS";

	public static final String RALDEMEX_STUDIO_NAME = "Raldemex";
	/**
	 * Holds the opening words of a sentence rather than a name, and it ends with no trailing space
	 * or punctuation, so any code that appends more text must supply the separator itself.
	 */
	public static final String COMMUNITY_EDITION_NAME = "Without a license file the correlator";
}
