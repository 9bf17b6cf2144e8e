package it.brinotor.track;

import java.util.Vector;

/**
 * The runs and lifts of a ski track as a table: one row of cells per run or lift.
 */
public class TrackRunLiftInfo {

	public Vector<Vector<Cell>> dataSource = new Vector<Vector<Cell>>();
}
