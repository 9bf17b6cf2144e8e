package it.brinotor.track;

/**
 * One cell of a track's runs-and-lifts table (TrackRunLiftInfo.dataSource holds them in rows).
 */
public class Cell {
}
