/*
 * Serializable holder for a public list of integer track ids.
 */
package it.brinotor.track;

import java.io.Serializable;
import java.util.List;

public class TracksIdContainer implements Serializable{

	private static final long serialVersionUID = 2548591277741977595L;
	public List<Integer> trackIds;
	
}
