package unnamed;

import java.util.Vector;

/**
 * One script rule: condition opcodes (the public boolean methods of GameScreen) and action
 * opcodes (its public void script commands), each with a Vector of its arguments. A rule whose
 * conditions all hold runs its actions in order. Conditions are tested in order and the test
 * stops at the first that fails, so a condition that asks the player (confirm, startBattle) or
 * has side effects (isTargetCurrent, selectNearbyRole set lastRewardCode) goes after the cheap
 * ones that gate it.
 *
 * Script files (ms/s&lt;stage&gt;.dat, ws/ws&lt;war&gt;.dat) are UTF-8 text, one rule a line:
 *
 * <pre>
 * # comment
 * [group 3]
 * isTargetCurrent 30; hasFlag 10 0: showRoleDialog 30 "..." 0; removeTarget
 * : addPoints 5
 * </pre>
 *
 * Conditions, a colon, actions; commands are separated by ';', arguments by spaces. A string
 * with spaces, ';' or ':' goes in double quotes. A rule without conditions starts with ':'.
 * Rules before any "[group n]" header (n 0 to 7) belong to group 3.
 *
 * Group 0 runs once, when loading is finished (finish): every rule of it that holds runs (the
 * NPCs of a stage, its music). The selected group (GameScreen selects 3, where loadJumpPoints
 * puts the jump points) is checked every frame by EventQueue.process.
 *
 * The opcode tables follow: index = opcode, then the name and one letter per argument
 * (b byte, s short, i int, l long, z boolean "true"/"false", t text). The Vector holds a Byte,
 * Short, Integer, Long, Boolean or String for each, as the switch in test/act reads them.
 */
public final class EventGroup {

	/** Condition opcodes. 1 is fixed by loadJumpPoints. */
	static final String[] CONDITIONS = {
			null,
			"isTargetAt ii", // 1
			"hasTitle b", // 2
			"confirm t", // 3
			"hasFlag ib", // 4
			"isMember b", // 5
			"isRoleLevelAtMost bb", // 6
			"isSideDefeated b", // 7
			"isRoleStateEquals bb", // 8
			"isSlotBelow ib", // 9
			"isSlotAbove ib", // 10
			"collectTreasure iibsi", // 11
			"selectNearbyRole b", // 12
			"isSkillLevelAtLeast bb", // 13
			"isTargetCurrent b", // 14
			"isSkillAvailable bb", // 15
			"hasRoleWithItem bb", // 16
			"isPartySizeAtLeast b", // 17
			"isPartySizeBelow b", // 18
			"startBattle tb", // 19
	};

	/** Action opcodes. 1 is fixed by loadJumpPoints, which passes four Bytes. */
	static final String[] ACTIONS = {
			null,
			"enterMap bbbb", // 1
			"saveGlobalFlag b", // 2
			"setMapPosition bb", // 3
			"applyGlobalMode b", // 4
			"goBack", // 5
			"showMessage t", // 6
			"showTitledMessage tt", // 7
			"sayMessage t", // 8
			"addNpc tibbbbz", // 9
			"addNpcOnce tibbbbz", // 10
			"showRoleDialog itb", // 11
			"removeTarget", // 12
			"showItemChoice ii", // 13
			"showItemCard iii", // 14
			"closeItemDialog", // 15
			"setSlotValue ib", // 16
			"joinRole tb", // 17
			"addRoleHp i", // 18
			"addRoleSp i", // 19
			"playDefeatScene", // 20
			"playVictoryScene", // 21
			"setDrawMode z", // 22
			"paintAndSleep l", // 23
			"setUnitFace bb", // 24
			"playUnitAnimation bbbb", // 25
			"setUnitDirection bb", // 26
			"walkUnit bzbbb", // 27
			"moveUnitTo bzbbb", // 28
			"removeUnit b", // 29
			"flush", // 30
			"showDialog tt", // 31
			"startWar sz", // 32
			"changeItemCount bb", // 33
			"addPoints i", // 34
			"setStatusText t", // 35
			"setUnitName bt", // 36
			"setUnitStat bbb", // 37
			"removeUnitFromTeam b", // 38
			"askChoice bbtt", // 39
			"changeUnitModel bb", // 40
			"setMissionResult sbb", // 41
			"endWar", // 42
	};

	/**
	 * There are eight groups, indexed by the n of "[group n]", and each starts empty.
	 */
	public static EventGroup[][] groups = new EventGroup[8][0];
	/** The group EventQueue.process checks. */
	static int selected = 3;

	final int[] conds;
	final Vector[] condArgs;
	final int[] acts;
	final Vector[] actArgs;
	final GameScreen screen;

	public EventGroup(int[] conds, Vector[] condArgs, int[] acts, Vector[] actArgs, GameScreen screen) {
		this.conds = conds;
		this.condArgs = condArgs;
		this.acts = acts;
		this.actArgs = actArgs;
		this.screen = screen;
	}

	/** Replaces every group with the rules of a script; null (no script) leaves them empty. */
	public static final void load(byte[] data, GameScreen screen) {
		// Rules go into fresh lists and are swapped in only at the end, so a parse error thrown
		// midway leaves the old groups as they were.
		Vector[] lists = new Vector[groups.length];
		for (int g = 0; g < lists.length; g++) {
			lists[g] = new Vector();
		}
		if (data != null) {
			String text;
			try {
				text = new String(data, "UTF-8");
			} catch (java.io.UnsupportedEncodingException e) {
				throw new RuntimeException(e.toString());
			}
			int group = 3;
			for (int start = 0, end; start < text.length(); start = end + 1) {
				// The last line need not end in a newline, and trim also removes a '\r' before it.
				if ((end = text.indexOf('\n', start)) < 0) {
					end = text.length();
				}
				String line = text.substring(start, end).trim();
				if (line.length() == 0 || line.charAt(0) == '#') {
					continue;
				}
				if (line.startsWith("[group ")) {
					// The number is read between "[group " and the last character, taken as ']'. n
					// must be 0 to 7 before the next rule is added.
					group = Integer.parseInt(line.substring(7, line.length() - 1).trim());
				} else {
					lists[group].addElement(parse(line, screen));
				}
			}
		}
		for (int g = 0; g < lists.length; g++) {
			groups[g] = new EventGroup[lists[g].size()];
			lists[g].copyInto(groups[g]);
		}
	}

	public static final void select(int n) {
		selected = n;
	}

	/** Loading is done: runs every rule of group 0 that holds, once. */
	public static final void finish() {
		// Every rule that holds runs here, unlike process, which stops at the first.
		EventGroup[] rules = groups[0];
		for (int i = 0; i < rules.length; i++) {
			if (rules[i].holds()) {
				rules[i].run();
			}
		}
	}

	public static final void clear() {
		for (int g = 0; g < groups.length; g++) {
			groups[g] = new EventGroup[0];
		}
	}

	final boolean holds() {
		for (int i = 0; i < conds.length; i++) {
			// Testing stops at the first failing condition, and a rule with no conditions always
			// holds.
			if (!test(conds[i], condArgs[i])) {
				return false;
			}
		}
		return true;
	}

	final void run() {
		for (int i = 0; i < acts.length; i++) {
			// The actions run even if one of them reloads the groups, since this rule keeps its
			// own arrays.
			act(acts[i], actArgs[i]);
		}
	}

	private static EventGroup parse(String line, GameScreen screen) {
		// [0] conditions, [1] actions: opcodes (Integer) and argument Vectors
		Vector[] ops = { new Vector(), new Vector() };
		Vector[] args = { new Vector(), new Vector() };
		Vector words = new Vector();
		StringBuffer word = null;
		boolean quoted = false;
		// 0 while reading conditions and 1 after the first ':'. Later colons only end a command.
		int side = 0;
		// a ';' after the end closes the last command
		for (int i = 0, n = line.length(); i <= n; i++) {
			char c = i < n ? line.charAt(i) : ';';
			if (quoted) {
				// A closing quote ends the word at once, so "" gives an empty argument.
				if (c == '"') {
					quoted = false;
					words.addElement(word.toString());
					word = null;
				} else {
					word.append(c);
				}
			} else if (c == '"') {
				quoted = true;
				word = new StringBuffer();
			} else if (c == ' ' || c == '\t' || c == ';' || c == ':') {
				if (word != null) {
					words.addElement(word.toString());
					word = null;
				}
				// A space only ends a word, while ';' and ':' also end the command. An empty
				// command such as ';;' or a leading ':' adds nothing.
				if (c != ' ' && c != '\t' && words.size() > 0) {
					addCommand(words, side == 0 ? CONDITIONS : ACTIONS, ops[side], args[side]);
					words = new Vector();
				}
				if (c == ':') {
					side = 1;
				}
			} else {
				if (word == null) {
					word = new StringBuffer();
				}
				word.append(c);
			}
		}
		// A line with an open quote or no ':' throws, with the line as the message.
		if (quoted || side == 0) {
			throw new IllegalArgumentException(line);
		}
		int[][] codes = new int[2][];
		Vector[][] values = new Vector[2][];
		for (int s = 0; s < 2; s++) {
			codes[s] = new int[ops[s].size()];
			values[s] = new Vector[codes[s].length];
			for (int k = 0; k < codes[s].length; k++) {
				codes[s][k] = ((Integer) ops[s].elementAt(k)).intValue();
				values[s][k] = (Vector) args[s].elementAt(k);
			}
		}
		return new EventGroup(codes[0], values[0], codes[1], values[1], screen);
	}

	private static void addCommand(Vector words, String[] table, Vector ops, Vector args) {
		String name = (String) words.elementAt(0);
		// Entry 0 is null and skipped, and the first entry with this name wins.
		for (int op = 1; op < table.length; op++) {
			int sp = table[op].indexOf(' ');
			String types = sp < 0 ? "" : table[op].substring(sp + 1);
			if (!name.equals(sp < 0 ? table[op] : table[op].substring(0, sp))) {
				continue;
			}
			// The argument count must equal the number of type letters.
			if (words.size() - 1 != types.length()) {
				throw new IllegalArgumentException(name + ": " + types.length() + " arguments");
			}
			Vector v = new Vector();
			for (int k = 0; k < types.length(); k++) {
				String w = (String) words.elementAt(k + 1);
				switch (types.charAt(k)) {
				case 'b':
					// A value outside -128 to 127 throws NumberFormatException; the other numeric
					// types throw the same way out of their range.
					v.addElement(new Byte(Byte.parseByte(w)));
					break;
				case 's':
					v.addElement(new Short(Short.parseShort(w)));
					break;
				case 'i':
					v.addElement(new Integer(Integer.parseInt(w)));
					break;
				case 'l':
					v.addElement(new Long(Long.parseLong(w)));
					break;
				case 'z':
					// Anything but exactly "true" reads as false.
					v.addElement(w.equals("true") ? Boolean.TRUE : Boolean.FALSE);
					break;
				// 't' keeps the word as a String.
				default:
					v.addElement(w);
				}
			}
			ops.addElement(new Integer(op));
			args.addElement(v);
			return;
		}
		throw new IllegalArgumentException("unknown command " + name);
	}

	private boolean test(int op, Vector a) {
		GameScreen s = screen;
		// Each case must match the index and argument letters in CONDITIONS, or a cast fails here.
		switch (op) {
		case 1:
			return s.isTargetAt(i(a, 0), i(a, 1));
		case 2:
			return s.hasTitle(b(a, 0));
		case 3:
			return s.confirm(t(a, 0));
		case 4:
			return s.hasFlag(i(a, 0), b(a, 1));
		case 5:
			return s.isMember(b(a, 0));
		case 6:
			return s.isRoleLevelAtMost(b(a, 0), b(a, 1));
		case 7:
			return s.isSideDefeated(b(a, 0));
		case 8:
			return s.isRoleStateEquals(b(a, 0), b(a, 1));
		case 9:
			return s.isSlotBelow(i(a, 0), b(a, 1));
		case 10:
			return s.isSlotAbove(i(a, 0), b(a, 1));
		case 11:
			// The fourth letter is 's', so this argument is a Short.
			return s.collectTreasure(i(a, 0), i(a, 1), b(a, 2), ((Short) a.elementAt(3)).shortValue(), i(a, 4));
		case 12:
			return s.selectNearbyRole(b(a, 0));
		case 13:
			return s.isSkillLevelAtLeast(b(a, 0), b(a, 1));
		case 14:
			return s.isTargetCurrent(b(a, 0));
		case 15:
			return s.isSkillAvailable(b(a, 0), b(a, 1));
		case 16:
			return s.hasRoleWithItem(b(a, 0), b(a, 1));
		case 17:
			return s.isPartySizeAtLeast(b(a, 0));
		case 18:
			return s.isPartySizeBelow(b(a, 0));
		case 19:
			return s.startBattle(t(a, 0), b(a, 1));
		}
		// An opcode without a case fails the test.
		return false;
	}

	private void act(int op, Vector a) {
		GameScreen s = screen;
		// Each case must match ACTIONS the same way, and an opcode without a case does nothing.
		switch (op) {
		case 1:
			s.enterMap(b(a, 0), b(a, 1), b(a, 2), b(a, 3));
			break;
		case 2:
			GameScreen.saveGlobalFlag(b(a, 0));
			break;
		case 3:
			GameScreen.setMapPosition(b(a, 0), b(a, 1));
			break;
		case 4:
			GameScreen.applyGlobalMode(b(a, 0));
			break;
		case 5:
			s.goBack();
			break;
		case 6:
			s.showMessage(t(a, 0));
			break;
		case 7:
			s.showTitledMessage(t(a, 0), t(a, 1));
			break;
		case 8:
			s.sayMessage(t(a, 0));
			break;
		case 9:
			s.addNpc(t(a, 0), i(a, 1), b(a, 2), b(a, 3), b(a, 4), b(a, 5), z(a, 6));
			break;
		case 10:
			s.addNpcOnce(t(a, 0), i(a, 1), b(a, 2), b(a, 3), b(a, 4), b(a, 5), z(a, 6));
			break;
		case 11:
			s.showRoleDialog(i(a, 0), t(a, 1), b(a, 2));
			break;
		case 12:
			s.removeTarget();
			break;
		case 13:
			s.showItemChoice(i(a, 0), i(a, 1));
			break;
		case 14:
			s.showItemCard(i(a, 0), i(a, 1), i(a, 2));
			break;
		case 15:
			s.closeItemDialog();
			break;
		case 16:
			s.setSlotValue(i(a, 0), b(a, 1));
			break;
		case 17:
			s.joinRole(t(a, 0), b(a, 1));
			break;
		case 18:
			s.addRoleHp(i(a, 0));
			break;
		case 19:
			s.addRoleSp(i(a, 0));
			break;
		case 20:
			s.playDefeatScene();
			break;
		case 21:
			s.playVictoryScene();
			break;
		case 22:
			s.setDrawMode(z(a, 0));
			break;
		case 23:
			s.paintAndSleep(((Long) a.elementAt(0)).longValue());
			break;
		case 24:
			s.setUnitFace(b(a, 0), b(a, 1));
			break;
		case 25:
			s.playUnitAnimation(b(a, 0), b(a, 1), b(a, 2), b(a, 3));
			break;
		case 26:
			s.setUnitDirection(b(a, 0), b(a, 1));
			break;
		case 27:
			s.walkUnit(b(a, 0), z(a, 1), b(a, 2), b(a, 3), b(a, 4));
			break;
		case 28:
			s.moveUnitTo(b(a, 0), z(a, 1), b(a, 2), b(a, 3), b(a, 4));
			break;
		case 29:
			s.removeUnit(b(a, 0));
			break;
		case 30:
			s.flush();
			break;
		case 31:
			s.showDialog(t(a, 0), t(a, 1));
			break;
		case 32:
			s.startWar(((Short) a.elementAt(0)).shortValue(), z(a, 1));
			break;
		case 33:
			s.changeItemCount(b(a, 0), b(a, 1));
			break;
		case 34:
			s.addPoints(i(a, 0));
			break;
		case 35:
			s.setStatusText(t(a, 0));
			break;
		case 36:
			s.setUnitName(b(a, 0), t(a, 1));
			break;
		case 37:
			s.setUnitStat(b(a, 0), b(a, 1), b(a, 2));
			break;
		case 38:
			s.removeUnitFromTeam(b(a, 0));
			break;
		case 39:
			s.askChoice(b(a, 0), b(a, 1), t(a, 2), t(a, 3));
			break;
		case 40:
			s.changeUnitModel(b(a, 0), b(a, 1));
			break;
		case 41:
			s.setMissionResult(((Short) a.elementAt(0)).shortValue(), b(a, 1), b(a, 2));
			break;
		case 42:
			s.endWar();
			break;
		}
	}

	/**
	 * Each helper casts to the wrapper its letter produced, and a mismatch throws
	 * ClassCastException.
	 */
	private static int i(Vector a, int n) {
		return ((Integer) a.elementAt(n)).intValue();
	}

	private static byte b(Vector a, int n) {
		return ((Byte) a.elementAt(n)).byteValue();
	}

	private static boolean z(Vector a, int n) {
		return ((Boolean) a.elementAt(n)).booleanValue();
	}

	private static String t(Vector a, int n) {
		return (String) a.elementAt(n);
	}
}
