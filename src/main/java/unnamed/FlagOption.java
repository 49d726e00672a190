/*
 * Stores boolean settings as bits of one shared static int; each option reads its bit when built,
 * and static helpers set, clear or test a bit by index.
 */
package unnamed;

public final class FlagOption extends MenuOption {
	
	// statics
	// one bit per flag index
	public static int flags;
	
	public boolean enabled;
	
	public FlagOption (int index, int stringRes, int stringResLong) {
		super(index, 1, stringRes, stringResLong);
		enabled = isFlagSet(index);
	}
	
	public static void setFlag (int flag, boolean value) {
		final int oldVal = flags;
		// Flag 3 set on 0b0001 gives 0b1001; cleared, the mask ~0b1000 removes only that bit.
		flags = value ? ((1 << flag) | oldVal) : (~(1 << flag) & oldVal);
	}
	
	public static void setFlagAndSave (int flag, boolean value) {
		setFlag(flag, value);
		DatabaseSaver.requestSave(false);
	}
	
	public static boolean isFlagSet (int flag) {
		return (flags >>> flag & 1) == 1;
	}

}
