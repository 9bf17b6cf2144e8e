package it.brinotor.myinfo;

import java.io.Serializable;

/**
 * Missing class, written from its callers: one widget of a "my info" location. Types: 0 sun/moon,
 * 1 wind, 2 tide, 3 current, 4 lifts, 5 slopes, 6 weather, 7 snowfall, 8 snow on stations.
 * The url names the tide/current station; position is the widget's slot.
 */
public class MyInfoItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;
	private String url;
	private int position;

	public MyInfoItem(int type, String url, int position) {
		this.type = type;
		this.url = url;
		this.position = position;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
