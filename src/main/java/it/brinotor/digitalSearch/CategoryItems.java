package it.brinotor.digitalSearch;

/**
 * Missing class, written from its callers (CategoryActivity): one search category as the engine
 * lists it ("name^descr^image^seq"); the sequence is its numeric order and kind.
 */
public class CategoryItems {

	private final String name;
	private final String descr;
	private final String image;
	private final String sequence;

	public CategoryItems(String name, String descr, String image, String sequence) {
		this.name = name;
		this.descr = descr;
		this.image = image;
		this.sequence = sequence;
	}

	public String getName() {
		return name;
	}

	public String getDescr() {
		return descr;
	}

	public String getImage() {
		return image;
	}

	public String getSequence() {
		return sequence;
	}
}
