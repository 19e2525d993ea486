package com.garnelio.jfmx.siemens.cnc.sl;

/**
 * Access modes
 * Access type can be set explicitly in the open method, where 
 * the coded access type, if available, can be added as unit number lGudNr
 *
 */
public enum SlQMdAcc {

	/**
	 * Dependency is derived from the constant name prefix, so renaming a constant changes
	 * isUnitDependent.
	 */
	UNKNOWN(0),
	
	/**
	 * Basic-TEA data (Operating data)
	 */
	BT_TEA(1), 
	
	/**
	 * NC-machine manufacturer data (TEA)
	 */
	NC_TEA(2), 
	
	/**
	 * Machine channel manufacturer data (TEA)
	 */
	CH_TEA(3), 
	
	/**
	 * Machine axis manufacturer data (TEA)
	 */
	AX_TEA(4), 
	
	/**
	 * NCK-machine parameter
	 */
	NC_SEA(6), 
	
	/**
	 * Machine channel parameters
	 */
	CH_SEA(7), 
	
	/**
	 * Machine axis parameter (SEA)
	 */
	AX_SEA(8), 

	/**
	 * channel-dependent GUD
	 */
	CH_GUD(0x0b), 
	
	/**
	 * channel-dependent UD-access list
	 */
	CH_SGUD(0x0b, 0x01), 
	
	/**
	 * channel-dependent UD-access list
	 */
	CH_MGUD(0x0b, 0x02), 
	
	/**
	 * channel-dependent UD-access list
	 */
	CH_UGUD(0x0b, 0x03), 
	
	/**
	 * channel-dependent UD-access list
	 */
	CH_GUD4(0x0b, 0x04), 
	
	/**
	 * channel-dependent UD-access list
	 */
	CH_GUD5(0x0b, 0x05), 
	
	/**
	 * channel-dependent UD-access list
	 */
	CH_GUD6(0x0b, 0x06), 
	
	/**
	 * channel-dependent UD-access list
	 */
	CH_GUD7(0x0b, 0x07), 
	
	/**
	 * channel-dependent UD-access list
	 */
	CH_GUD8(0x0b, 0x08), 
	
	/**
	 * channel-dependent UD-access list
	 */
	CH_GUD9(0x0b, 0x09), 
	
	/**
	 * channel-independent GUD
	 */
	NC_GUD(0x0c), 
	
	/**
	 * channel-independent UD-access list
	 */
	NC_SGUD(0x0c, 0x01), 
	
	/**
	 * channel-independent UD-access list
	 */
	NC_MGUD(0x0c, 0x02), 
	
	/**
	 * channel-independent UD-access list
	 */
	NC_UGUD(0x0c, 0x03), 
	
	/**
	 * channel-independent UD-access list
	 */
	NC_GUD4(0x0c, 0x04), 
	
	/**
	 * channel-independent UD-access list
	 */
	NC_GUD5(0x0c, 0x05), 
	
	/**
	 * channel-independent UD-access list
	 */
	NC_GUD6(0x0c, 0x06), 
	
	/**
	 * channel-independent UD-access list
	 */
	NC_GUD7(0x0c, 0x07), 
	
	/**
	 * channel-independent UD-access list
	 */
	NC_GUD8(0x0c, 0x08), 
	
	/**
	 * channel-independent UD-access list
	 */
	NC_GUD9(0x0c, 0x09), 
	
	/**
	 * channel-dependent PUD and channel-dependent FIFO
	 */
	CH_PUD(20),
	
	/**
	 * channel-dependent LUD
	 */
	CH_LUD(21),
	
	/**
	 * LAST uses -1, so valueOf(-1, 0) returns it.
	 */
	LAST(-1);
	
	private int accType;
	private boolean unitDependent;
	private int lGudNr;
	
	private SlQMdAcc(int accType) {
		this(accType, 0);
	}
	
	private SlQMdAcc(int accType, int lGudNr) {
		this.accType = accType;
		this.lGudNr = lGudNr;
		// Calling name() inside the constructor works because the enum name is assigned before the
		// constructor body runs.
		this.unitDependent = isChannelDependent() ||
				isAxisDependent();
	}
	
	public boolean isChannelDependent() {
		return this.name().startsWith("CH_");
	}
	
	public boolean isAxisDependent() {
		return this.name().startsWith("AX_");
	}
	
	public int getAccType() {
		return accType;
	}

	public boolean isUnitDependent() {
		return unitDependent;
	}

	public int getlGudNr() {
		return lGudNr;
	}

	/**
	 * Both accType and lGudNr must match, so valueOf(0x0b, 0) gives CH_GUD and valueOf(0x0b, 1)
	 * gives CH_SGUD; with no match it returns null.
	 */
	public static SlQMdAcc valueOf(int accType, int lGudNr) {
		for (SlQMdAcc e : values()) {
			if (e.accType == accType && e.lGudNr == lGudNr) {
				return e;
			}
		}
		return null;
	}
	
}
