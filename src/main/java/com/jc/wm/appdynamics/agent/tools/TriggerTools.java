package com.jc.wm.appdynamics.agent.tools;

/**
 * Carries the correlation header in published documents and JMS messages, and reads it back in
 * the pipeline of the trigger that receives them.
 */
public class TriggerTools {

	/**
	 * The same name serves as the HTTP header, the _env field, the JMS property and the bizDoc
	 * attribute.
	 */
	public static final String CORRELATION_HEADER = "singularityheader";

	private static final String ENVELOPE = "_env";
	private static final String JMS_MESSAGE = "JMSMessage";
	private static final String JMS_PROPERTIES = "properties";

	/**
	 * Writes the correlation into the published document's _env envelope, created when absent.
	 */
	public static void updatePublishDocWithCorrelationId(IDataExtractor extractor, Object document,
			String correlation) {
		// Overwrites any correlation the envelope already holds.
		extractor.putAttribute(extractor.getOrCreateDocument(document, ENVELOPE), CORRELATION_HEADER, correlation);
	}

	/**
	 * Writes the correlation into the JMS message's properties, created when absent.
	 */
	public static void updateJMSPublishDocWithCorrelationId(IDataExtractor extractor, Object jmsMessage,
			String correlation) {
		extractor.putAttribute(extractor.getOrCreateDocument(jmsMessage, JMS_PROPERTIES), CORRELATION_HEADER,
				correlation);
	}

	/**
	 * The correlation from JMSMessage/properties in a JMS trigger's pipeline, else from the _env of
	 * the document that a native trigger's pipeline holds; null when there is none.
	 */
	public static String getCorrelationIdFromPipeline(IDataExtractor extractor, Object pipeline) {
		// Each nested getAttribute gives null at a missing level, so a pipeline without JMSMessage
		// falls through to the document search.
		Object properties = extractor.getAttribute(extractor.getAttribute(pipeline, JMS_MESSAGE), JMS_PROPERTIES);
		if (properties != null) {
			// When properties exist but hold no header, null is returned without looking at the
			// documents.
			return (String) extractor.getAttribute(properties, CORRELATION_HEADER);
		}
		// A native trigger's document stands in the pipeline under its own name.
		for (Object document : extractor.getEntries(pipeline).values()) {
			// Pipeline values that are no IData read as null here and are skipped. The first
			// document in pipeline order that carries a header wins.
			Object correlation = extractor.getAttribute(extractor.getAttribute(document, ENVELOPE), CORRELATION_HEADER);
			if (correlation != null) {
				return (String) correlation;
			}
		}
		return null;
	}

}
