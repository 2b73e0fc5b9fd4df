package com.raldemex.services.adbc.queryconfig;

import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.IQuery;
import com.raldemex.services.adbc.internal.eventHelper.StartQuery;
import com.raldemex.services.adbc.query.NamedQuery;
import com.raldemex.services.adbc.query.Query;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Converts query configurations between XML and QueryObject lists and builds runnable queries from
 * them.
 */
public class DataPlayer {

	private static final Logger logger = Logger.getLogger(DataPlayer.class);

	// default batch size (for batching query events)
	private final static int DEFAULT_BATCHSIZE = 1000;
	/**
	 * The property is keyed on the StartQuery class name, so it is shared with that class's
	 * setting of the same name.
	 */
	private final static String PROP_DEFAULT_BATCHSIZE_FACTOR = StartQuery.class.getName() + ".defaultBatchSizeFactor";
	
	// XML version
	public final static String VERSION = "1.0";
	private String version = VERSION;

	// XML file header
	private final static String XML_HEADER = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
		"<!-- Raldemex Data Player Query Configurations File -->\n\n";
	
	// file identifiers
	private String name;
	
	// default batch size
	private static int defaultBatchSize = DEFAULT_BATCHSIZE;
	
	// send the event before query for returned result events and flush between events
	public static String DataPlayer_sendEventBeforeQueryResults = "sendEventBeforeQueryResults";
	/**
	 * Prepended to the flush event text to build the value of the sendEventBeforeQueryResults
	 * parameter.
	 */
	public static String DataPlayer_flushingEventData = "&FLUSHING";
	
	// load up custom set DEFAULT_BATCHSIZE
	static {
		// Runs once at class load, so changing the property later has no effect in this JVM.
		String defaultBatchSizeProp = System.getProperty(PROP_DEFAULT_BATCHSIZE_FACTOR);
		if (defaultBatchSizeProp != null) {
			try { 
				// Zero or negative values are accepted here; getBatchSizeFromSpeed then clamps the
				// result up to 1.
				defaultBatchSize = Integer.valueOf(defaultBatchSizeProp); 
			} catch (NumberFormatException e) {
				logger.warn("StartQuery.<init> - Invalid value for system property " + PROP_DEFAULT_BATCHSIZE_FACTOR + 
						".  Default " + DEFAULT_BATCHSIZE + " will be used.");
				defaultBatchSize = DEFAULT_BATCHSIZE;
			}
		}
	}

	/**
	 * This represents a list so that we can unmarshall an xml list of
	 * queryObjects
	 */
	@XmlRootElement(name="queryConfigs")
	@XmlAccessorType(XmlAccessType.NONE)
	static class QueryObjectList {

		public QueryObjectList() {
		}
		
	    public QueryObjectList(List<QueryObject> iqObjList) {
			qObjList = iqObjList;
		}
		
		public List<QueryObject> getqObjList() {
			return qObjList;
		}

		public void setqObjList(List<QueryObject> list) {
			qObjList = list;
		}

		@XmlElement(name="query")
	    private List<QueryObject> qObjList;
	}

	
	public static List<QueryObject> stream2QueryObjectList(InputStream is) throws Exception {
		return inputSource2QueryObjectList(is);
	}

	public static List<QueryObject> xmlString2QueryObjectList(String xmlString)
			throws Exception {
		  // getBytes() uses the platform charset, so non-ASCII text may be misread if that charset
		  // differs from the XML's encoding.
		  return inputSource2QueryObjectList(new ByteArrayInputStream(xmlString.getBytes()));
	}

	// a common private function that does the crux of the string2QueryObject
	private static List<QueryObject> inputSource2QueryObjectList(InputStream is)
			throws Exception {

		SAXParserFactory spf = SAXParserFactory.newInstance();
		// The DTD and external entities are switched off so that parsing never fetches outside
		// content; these features must be set before newSAXParser().
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// do not resolve external entities
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser sp = spf.newSAXParser();

		XMLReader xmlReader = sp.getXMLReader();

		SAXSource source = new SAXSource(xmlReader, new InputSource(is));

		QueryObjectList queryObjectList = null;

		// These classes/interfaces will allow us to unmarshall the node into 
		// an list of our used-defined query objects; i.e deserialization
		JAXBContext jaxbContext = JAXBContext
				.newInstance(QueryObjectList.class);
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller(); 

		// Fail on any validation error or fatal error, reporting where it occurred;
		// warnings are ignored
		jaxbUnmarshaller.setEventHandler(new ValidationEventHandler() {
			@Override
			public boolean handleEvent(ValidationEvent event) {
				// Returning true lets unmarshalling go on past warnings; errors throw so that
				// parsing stops at the first bad location.
				if (event.getSeverity() == ValidationEvent.WARNING) return true;
				throw new com.raldemex.event.parser.ParserRuntimeException("Failes to create query object list from xml. "
						+ "Invalid XML at " + event.getLocator().getLineNumber() + ":" + event.getLocator().getColumnNumber() + " - " + event.getMessage()); 
			}
		});
		
		// Feed in the source
		queryObjectList = (QueryObjectList) jaxbUnmarshaller.unmarshal(source);

		// Empty XML with no query elements may leave this list null rather than empty.
		return queryObjectList.qObjList;
	}

	public static String queryObjectList2XmlString(List<QueryObject> list)
			throws IOException {
		
		// A null list is wrapped as is; how it marshals depends on the library.
		QueryObjectList queryObjectList = new QueryObjectList(list);
		StringWriter stringWriter = new StringWriter();		
		
		try {
			// These classes/interfaces will allow us to marshall an list of our
			// used-defined query objects into an xml string; i.e serialization
			JAXBContext jaxbContext = JAXBContext
					.newInstance(QueryObjectList.class);

			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			
			// output pretty printed
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);	
			
			// no header
			jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

			jaxbMarshaller.marshal(queryObjectList, stringWriter);
			
		} catch (Exception e) {
			throw new RuntimeException("Failed to create xml from " +
					"query object list: " + ExceptionUtil.getMessageFromException(e), e);
		}

        // Add back XML header because marshaller doesn't do it.
		StringBuffer sb = new StringBuffer(XML_HEADER);
		
        // Marshaller escapes "<" and ">" chars (e.g. in the CDATA sections).
        // Changing back to original char so xml output can be more easily read.
		sb.append( stringWriter.toString()
            .replaceAll( "&lt;", "<" )
            .replaceAll( "&gt;", ">" ) );
		
		// The unescaping above also turns escaped angle brackets in ordinary text back into raw
		// ones, so the output is meant for reading and may not parse back identically.
		return sb.toString();
	}
	
	/**
	 * Creates an IQuery from a QueryObject
	 * 
	 * @param dataService
	 * @param queryObject
	 * @param username the username to use to login
	 * @param password the password to use to login
	 * @param speed the play speed to use for the query
	 * 
	 * @return the query, or null if dataService or queryObject is null
	 * @throws ADBCServiceException
	 */
	public static IQuery createQuery(IDataService dataService, QueryObject queryObject, 
			String username, String password, double speed) throws ADBCServiceException {
		
		// Returns null rather than throwing, so callers must check the result.
		if ((dataService == null) || (queryObject == null)) return null;
		
		long dbId = -1;
		
		try {
			dbId = dataService.openDatabase(queryObject.getServiceId(), queryObject.getDatabaseFullName(), 
					username, password, new HashMap<String,String>()); 
		} catch (ADBCServiceException adbcEx) {
			logger.warn("DataPlayer.createQuery() - Exception in openDataqbase()", adbcEx);
			throw adbcEx;
		}
		
		// An id of -1 means failure, whether openDatabase returned it or never assigned dbId.
		if (dbId == -1) {
			logger.warn("DataPlayer.createQuery() - openDatabase() returned -1 as dbId for " + 
						queryObject.getDatabaseName());
			throw new ADBCServiceException("Error opening database - " + queryObject.getDatabaseName());
		}
		
		IQuery adbcQuery = null;
		// Built as a fresh map so that the flush entry added below does not alter the stored extra
		// parameters.
		Map<String, String> extraParametersMap = QueryObject.getParameterMap(queryObject.getExtraParameters()); 
		
		// stuff in the flush between events if specified, unless the extra
		// parameters already set it.
		if (!extraParametersMap.containsKey(DataPlayer_sendEventBeforeQueryResults) &&
				queryObject.getFlushBetweenEvents() != null && !queryObject.getFlushBetweenEvents().equals("")) {
			// For example, a flush value of X becomes "&FLUSHING(X)".
			extraParametersMap.put(DataPlayer_sendEventBeforeQueryResults, DataPlayer_flushingEventData + "(" + queryObject.getFlushBetweenEvents() + ")");
		}
		// Transforms apply only to plain queries; named queries ignore the transform fields.
		if (queryObject.isNamedQuery()) {
			adbcQuery = new NamedQuery(dataService, queryObject.getServiceId(), dbId, queryObject.getQueryName(), 
								       queryObject.getDescription(), queryObject.getParameters(), 
								       queryObject.getEventType(), queryObject.getTimeColumn(), extraParametersMap);
		} else {
			adbcQuery = new Query(dataService, queryObject.getServiceId(), dbId, queryObject.getName(), 
					              queryObject.getDescription(), queryObject.getQueryString(), 
					              queryObject.getEventType(), queryObject.getTimeColumn(), extraParametersMap);
			// set transform information
			((Query)adbcQuery).setTransformName(queryObject.getTransform());
			((Query)adbcQuery).setTransformParameters(QueryObject.getParameterMap(queryObject.getTransformParameters()));
		} 
		
		// set up the query (non dataplayer specific, i,e still the adbcQuery)
		
		adbcQuery.setReturnType(queryObject.getReturnType());
		
		// need to set up the one specific to the dataplayer query objects
		adbcQuery.setPlaySpeed(speed);

		return adbcQuery;
	}
	
	/**
	 * Gets the appropriate batch size based upon the speed. 
	 * 
	 * The batch size is defaultBatchSize scaled by the speed, but never more
	 * than defaultBatchSize and never less than 1.
	 * 
	 * For example, if the speed is 2, the scaled size would be 2X defaultBatchSize,
	 * so defaultBatchSize is chosen instead.
	 * 
	 * If speed is <= 0 then event batching gets turned completely off.  So, return -1 as batch size.
	 * 
	 * @param speed the speed of the query
	 * @return the appropriate batch size.  If -1 then  
	 * batching should be turned off.
	 */
	public static long getBatchSizeFromSpeed(double speed) {
		// Zero and negative speeds both turn batching off.
		if (speed <= 0 ) {
			return -1;
		}
		
		// scale the batch size with the speed, capped at the default
		
		int batchSize = (int)(defaultBatchSize * speed);
		
		// With the default 1000: speed 0.5 gives 500, speed 2 gives 1000, and speed 0.0005
		// truncates to 0 and becomes 1.
		long retBatchSize =  (batchSize < defaultBatchSize) ? batchSize : defaultBatchSize;
		
		if (retBatchSize <= 0){
			retBatchSize = 1;
		}

		return (retBatchSize);
	}


}
