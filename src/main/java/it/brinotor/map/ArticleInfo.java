package it.brinotor.map;

import java.io.Serializable;

/** An article found near a map point: its id and its position in map units. */
public class ArticleInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String id;
	public final int x;
	public final int y;

	public ArticleInfo(String id, int x, int y) {
		this.id = id;
		this.x = x;
		this.y = y;
	}
}
