package it.brinotor.utils;

/**
 * An out-parameter for a String: the callee sets the field string and the caller reads it back.
 */
public class StringRef {

	public String string;

	public StringRef() {
	}

	public StringRef(String string) {
		this.string = string;
	}
}
