package JData2_0.sql;

/**
 * Pairs a mask value with its bit position.
 *
 */
class typeCvtMask {
	/**
	 * The bit mask; pos is its bit position, as passed in by the caller.
	 */
	public int mask;

	public int pos;

	/** 

	 * Creates a new instance of typeCvtMask 
 	 */

	public typeCvtMask(int mask, int pos) {
		this.mask = mask;
		this.pos = pos;
	}
}
