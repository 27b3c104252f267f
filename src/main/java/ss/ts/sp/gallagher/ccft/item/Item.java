/*
 * Holds one item as an int type code and id, ssmid and name strings, all set once in the
 * constructor and only read afterwards.
 */
package ss.ts.sp.gallagher.ccft.item;

public class Item  {
	private int    type   = 0;
	private String id     = null;
	private String ssmid  = null;
	private String name   = null;
	
	public Item(int type, String id, String ssmid, String name) {
		this.type  = type;
		this.id    = id;
		this.ssmid = ssmid;
		this.name  = name;
	}

	public int type() {
		return type;
	}

	public String id() {
		return id;
	}

	public String ssmid() {
		return ssmid;
	}

	public String name() {
		return name;
	}

	/**
	 * Codes for the type field; the constructor takes whichever int it is given, so a code is not
	 * checked against this list.
	 */
	public static interface Type {
		public static final int unknown    = 0;
		public static final int controller = 1;
		public static final int output     = 2;
		public static final int input      = 3;
		public static final int door       = 4;
	}
}
