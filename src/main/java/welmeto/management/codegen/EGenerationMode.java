/*
 * Two generation modes with the numeric codes 0 and 1.
 */
package welmeto.management.codegen;

public enum EGenerationMode {
    SHORT(0),
    FULL(1);

	private int value;

	private EGenerationMode(int v) {
		this.value = v;
	}
	
	public int getCode() {
		return value;
	}
	
	
    /**
     * Only 0 maps to SHORT. 1 and any other value, for example 5 or -1, map to FULL.
     */
    public static EGenerationMode parse(int value) {
        switch (value) {
            case 0:
                return SHORT;
            case 1:
            default:
                return FULL;
        }
    }
    
    public static EGenerationMode parseBoolean(boolean is) {
        return is ? FULL : SHORT;
    }
	
}
