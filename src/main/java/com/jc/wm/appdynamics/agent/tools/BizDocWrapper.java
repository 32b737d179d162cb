package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;

import java.util.HashMap;
import java.util.Map;

/**
 * A Trading Networks BizDocEnvelope: an IData holding DocType with its TypeName, and an Attributes
 * document that also keeps the correlation header. A null bizDoc reads as empty.
 */
public class BizDocWrapper {

	private static final String DOC_TYPE = "DocType";
	private static final String TYPE_NAME = "TypeName";
	private static final String ATTRIBUTES = "Attributes";

	private Object _bizDoc;
	private IDataExtractor _extractor;

	public BizDocWrapper(Object bizDoc, AGenericInterceptor template) {
		_bizDoc = bizDoc;
		_extractor = new IDataExtractor(template);
	}

	/**
	 * A missing Attributes document reads as null, since getAttribute gives null for a null or
	 * non-IData document.
	 */
	public String getCorrelationId() {
		return (String) _extractor.getAttribute(_extractor.getAttribute(_bizDoc, ATTRIBUTES),
				TriggerTools.CORRELATION_HEADER);
	}

	/**
	 * Creates the Attributes document when the bizDoc has none, so the header can be written to
	 * any bizDoc.
	 */
	public void setCorrelationId(String correlationId) {
		_extractor.putAttribute(_extractor.getOrCreateDocument(_bizDoc, ATTRIBUTES), TriggerTools.CORRELATION_HEADER,
				correlationId);
	}

	/**
	 * The attributes as strings, those whose name starts with prefix; all of them for a null prefix.
	 */
	public Map<String, String> getBizDocAttributes(String prefix) {
		Map<String, String> attributes = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : _extractor.getEntries(_extractor.getAttribute(_bizDoc, ATTRIBUTES))
				.entrySet()) {
			// A null prefix keeps every attribute. String.valueOf turns a null value into "null".
			if (prefix == null || entry.getKey().startsWith(prefix)) {
				attributes.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		return attributes;
	}

	/**
	 * null when DocType or its TypeName is absent.
	 */
	public String getBizDocType() {
		return (String) _extractor.getAttribute(_extractor.getAttribute(_bizDoc, DOC_TYPE), TYPE_NAME);
	}

}
