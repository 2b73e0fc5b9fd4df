package com.raldemex.version;

/**
 * This interface can be used to provide version info.
 *
 */
public interface Versions {

	/**
     * The copyright message for this product.
     */
    String COPYRIGHT_MULTI_LINE = "Copyright (c) 2013-2019 Example Vendor, Sampletown, Exampleland and/or Example Vendor Americas \nLLC, Othertown, Exampleland, and/or its subsidiaries and/or its affiliates and/or \ntheir licensors. \nUse, reproduction, transfer, publication or disclosure is prohibited except as \nspecifically provided for in your License Agreement with Example Vendor.";

    /**
     * The copyright message (single line) for this product.
     */
    String COPYRIGHT_SINGLE_LINE = "Copyright (c) 2013-2019 Example Vendor, Sampletown, Exampleland and/or Example Vendor Americas LLC, Othertown, Exampleland, and/or its subsidiaries and/or its affiliates and/or their licensors. Use, reproduction, transfer, publication or disclosure is prohibited except as specifically provided for in your License Agreement with Example Vendor.";

    /**
     * The copyright message (single line) for this product.
     */
    String COPYRIGHT = "Copyright (c) 2013-2019 Example Vendor, Sampletown, Exampleland and/or Example Vendor Americas LLC, Othertown, Exampleland, and/or its subsidiaries and/or its affiliates and/or their licensors. Use, reproduction, transfer, publication or disclosure is prohibited except as specifically provided for in your License Agreement with Example Vendor.";

    /**
     * The standard EULA text
     */
    String SAG_EULA_TEXT = "For Example Vendor Legal Notices please refer to: <http://vendor.example/licenses> and/or in the root installation directory of the licensed product(s).";

    /**
     * The vendor copyright text
     */
    String SAG_COPYRIGHT = "Copyright © 2013-2019 Example Vendor, Sampletown, Exampleland and/or Example Vendor Americas LLC, Othertown, Exampleland, and/or its subsidiaries and/or its affiliates and/or their licensors.\n"
                         + "\n"
                         + "The name Example Vendor and all Example Vendor product names are either trademarks or registered trademarks of Example Vendor and/or Example Vendor Americas LLC and/or its subsidiaries and/or its affiliates and/or their licensors. Other company and product names mentioned herein may be trademarks of their respective owners.\n"
                         + "\n"
                         + "Detailed information on trademarks and patents owned by Example Vendor and/or its subsidiaries is located at http://vendor.example/licenses.\n"
                         + "\n"
                         + "This software may include portions of third-party products. For third-party copyright notices, license terms, additional rights or restrictions, please refer to \"License Texts, Copyright Notices and Disclaimers of Third Party Products\". For certain specific third-party license restrictions, please refer to section E of the Legal Notices available under \"License Terms and Conditions for Use of Example Vendor Products / Copyright and Trademark Notices of Example Vendor Products\". These documents are part of the product documentation, located at http://vendor.example/licenses and/or in the root installation directory of the licensed product(s).";

    /**
     * The text to use to refer to support
     */
    String RALDEMEX_SUPPORT_CONTACT = "Please contact Example Vendor Global Support (http://support.vendor.example)";

    /**
     * The standard Raldemex Trademark and Patent Declarations
     */
    String LEGAL_TRADEMARK_PATENT_DECLARATION = "The name Example Vendor and all Example Vendor product names are either trademarks or registered trademarks of Example Vendor and/or Example Vendor Americas LLC and/or its subsidiaries and/or its affiliates and/or their licensors. Other company and product names mentioned herein may be trademarks of their respective owners.\n\n"

    		+ "Detailed information on trademarks and patents owned by Example Vendor and/or its subsidiaries is located at http://vendor.example/licenses.";

    /**
     * The text repeats the last paragraph of SAG_COPYRIGHT, just as
     * LEGAL_TRADEMARK_PATENT_DECLARATION repeats its middle paragraphs. They are separate
     * literals, so a wording change must be made in each place. Fields of an interface are
     * implicitly public static final, and constant strings like these are copied into the classes
     * that use them. Those classes must be recompiled to see a new value.
     */
    String LEGAL_THIRD_PARTY_DECLARATION = "This software may include portions of third-party products. For third-party copyright notices, license terms, additional rights or restrictions, please refer to \"License Texts, Copyright Notices and Disclaimers of Third Party Products\". For certain specific third-party license restrictions, please refer to section E of the Legal Notices available under \"License Terms and Conditions for Use of Example Vendor Products / Copyright and Trademark Notices of Example Vendor Products\". These documents are part of the product documentation, located at http://vendor.example/licenses and/or in the root installation directory of the licensed product(s).";

    /**
     * The full platform version represented by these classes.
     */
    String PLATFORM_VERSION = "10.5.0.2.359826";
    
    String PLATFORM_FOUR_DIGIT_VERSION = "10.5.0.2";

    /**
     * The build number which includes branch (if relevant) and build number
     */
    String BUILD_NUMBER = "rel/10.5.0.x@359826";

    /**
     * The short name of this Platform product
     */
    String PLATFORM_NAME = "Raldemex";

    /**
     * The installer version that this product uses.
     */
    String INSTALLER_VERSION = "10.5";

    /**
     * The library version that this product uses
     */
    String LIBRARY_VERSION = "10.5";


    /**
     * The Universal Messaging version that this product uses
     */
    String UM_VERSION = "10.5.0";

    /**
     * The name of the event modeler which is used
     */
    String EVENT_MODELER_NAME = "Event Modeler";

    /**
     * The short name of the event modeler which is used
     */
    String EVENT_MODELER_SHORTNAME = "EMdlr";

    /**
     * The name of the block builder which is used
     */
    String BLOCK_BUILDER_NAME = "Block Builder";

    /**
     * The short name of the block builder which is used
     */
    String BLOCK_BUILDER_SHORTNAME = "BB";

    /**
     * The name of the dashboard runtime which is used
     */
    String DASHBOARD_RUNTIME_NAME = "Dashboard Runtime";

    /**
     * The short name of the dashboard runtime which is used
     */
    String DASHBOARD_RUNTIME_SHORTNAME = "DR";

    /**
     * Name of the deployment tool
     */
    String DEPLOYMENT_TOOL_NAME = "Deployment Tool";

    /**
     * Short name of the deployment tool
     */
    String DEPLOYMENT_TOOL_SHORTNAME = "DT";

    /**
     * The name for the dashboard wizard
     */
    String DASHBOARD_WIZARD_NAME = "Dashboard Wizard";

    /**
     * The short name for the dashboard wizard
     */
    String DASHBOARD_WIZARD_SHORTNAME = "DW";

    /**
     * The name of the dashboard studio which is used
     */
    String DASHBOARD_STUDIO_NAME = "Dashboard Studio";

    /**
     * The short name of the dashboard studio which is used
     */
    String DASHBOARD_STUDIO_SHORTNAME = "DS";

    /**
     * The name of the Raldemex studio product which uses this product
     */
    String RALDEMEX_STUDIO_NAME = "Raldemex";

    /**
     * The value is the opening words of a sentence, not a product name. It has no trailing space
     * or full stop, so any text placed after it needs its own leading space and punctuation.
     */
    String COMMUNITY_EDITION_NAME = "Without a license file the correlator";

}
