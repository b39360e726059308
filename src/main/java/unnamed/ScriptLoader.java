package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Singleton that owns fixed pools of loaded scripts and interpreter states. The pools are static
 * but are only allocated by the constructor, so getInstance must run before any static method
 * here.
 */
public final class ScriptLoader
{

	private static ScriptLoader instance;
	private Hashtable handlers;
	/**
	 * Both capacities stay under 128 because slot numbers are stored in byte fields (scriptId,
	 * slot).
	 */
	private static int scriptCapacity = 100;
	public static ScriptLoader2[] scripts;
	private static boolean[] scriptUsed;
	private static int stateCapacity = 100;
	private static boolean[] stateUsed;
	private static DataStream[] states;

	private ScriptLoader()
	{
		// Every slot starts with an empty script object, so scripts[i] is non-null until a release
		// clears it.
		scripts = new ScriptLoader2[scriptCapacity];
		scriptUsed = new boolean[scriptCapacity];
		for (int i = 0; i < scriptCapacity; i++)
			scripts[i] = new ScriptLoader2();

		states = new DataStream[stateCapacity];
		stateUsed = new boolean[stateCapacity];
		for (int i = 0; i < stateCapacity; i++)
		{
			stateUsed[i] = false;
			states[i] = null;
		}

		handlers = new Hashtable();
	}

	public static ScriptLoader getInstance()
	{
		if (instance == null)
			instance = new ScriptLoader();
		return instance;
	}

	/**
	 * The name is the prefix that instruction 30 matches before the first underscore. Registering
	 * the same name again replaces the earlier listener.
	 */
	public final void registerHandler(ActionListener actionlistener, String s)
	{
		handlers.put(s, actionlistener);
	}

	/**
	 * Advances every used state once. Mode 2 executes blocks until the state yields, waits or
	 * finishes. Mode 1 waits. Mode 3 is finished and is skipped.
	 */
	public static void runStates()
	{
		for (int i = 0; i < stateCapacity; i++)
		{
			if (!stateUsed[i] || states[i] == null)
				continue;
			DataStream ds;
			switch ((ds = states[i]).mode)
			{

			default:
				break;

			case 2: // '\002'
				ds.paused = false;
				DataStream ds1;
				// Runs instructions until the state stops running or leaves mode 2
				for (ds1 = states[i]; ds1.running && ds1.mode == 2;)
				{
					// Running past the last block ends the state, which then leaves the loop.
					if (ds1.blockIndex >= ds1.blockCount)
					{
						ds1.mode = 3;
						continue;
					}
					DataStream ds4 = ds1;
					// Each block holds exactly one instruction, decoded from its first byte.
					ds4.code = ds4.method.blocks[ds4.blockIndex];
					ds4.pc = 0;
					byte byte0;
					DataStream ds5;
					switch ((byte0 = ds4.readByte()))
					{
					case 0: // '\0'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.loadSecond();
						ds4.storeResult();
						break;

					case 1: // '\001'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.loadFirst();
						ds4.loadSecond();
						// If either operand is a string, the values are joined as text, first
						// operand first. Otherwise they are added as integers.
						if (ds4.firstValue.type == 2)
							ds4.accumulator.stringValue = (new StringBuffer()).append(ds4.firstValue.toText()).append(ds4.accumulator.toText()).toString();
						else
						if (ds4.accumulator.type == 2)
							ds4.accumulator.stringValue = (new StringBuffer()).append(ds4.firstValue.toText()).append(ds4.accumulator.toText()).toString();
						else
							ds4.accumulator.intValue += ds4.firstValue.intValue;
						ds4.storeResult();
						break;

					case 2: // '\002'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.loadFirst();
						ds4.loadSecond();
						// The first operand is on the left; the accumulator holds the second.
						// Instructions 4 and 5 throw ArithmeticException when the second operand
						// is zero.
						ds4.accumulator.intValue = ds4.firstValue.intValue - ds4.accumulator.intValue;
						ds4.storeResult();
						break;

					case 3: // '\003'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.loadFirst();
						ds4.loadSecond();
						ds4.accumulator.intValue *= ds4.firstValue.intValue;
						ds4.storeResult();
						break;

					case 4: // '\004'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.loadFirst();
						ds4.loadSecond();
						ds4.accumulator.intValue = ds4.firstValue.intValue / ds4.accumulator.intValue;
						ds4.storeResult();
						break;

					case 5: // '\005'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.loadFirst();
						ds4.loadSecond();
						ds4.accumulator.intValue = ds4.firstValue.intValue % ds4.accumulator.intValue;
						ds4.storeResult();
						break;

					case 7: // '\007'
						ds4.decodeFirst();
						// Unary forms load their single operand through the second-operand path.
						// secondOp is then reset, so the next instruction does not see the aliased
						// operand.
						ds4.secondOp = ds4.firstOp;
						ds4.loadSecond();
						ds4.secondOp = new Operation(ds4);
						ds4.accumulator.intValue = ~ds4.accumulator.intValue;
						ds4.storeResult();
						break;

					case 8: // '\b'
						ds4.decodeFirst();
						ds4.secondOp = ds4.firstOp;
						ds4.loadSecond();
						ds4.secondOp = new Operation(ds4);
						ds4.accumulator.intValue++;
						ds4.storeResult();
						break;

					case 9: // '\t'
						ds4.decodeFirst();
						ds4.secondOp = ds4.firstOp;
						ds4.loadSecond();
						ds4.secondOp = new Operation(ds4);
						ds4.accumulator.intValue--;
						ds4.storeResult();
						break;

					case 10: // '\n'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.loadFirst();
						ds4.loadSecond();
						ds4.accumulator.intValue = ds4.firstValue.intValue & ds4.accumulator.intValue;
						ds4.storeResult();
						break;

					case 11: // '\013'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.loadFirst();
						ds4.loadSecond();
						ds4.accumulator.intValue = ds4.firstValue.intValue | ds4.accumulator.intValue;
						ds4.storeResult();
						break;

					case 12: // '\f'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.loadFirst();
						ds4.loadSecond();
						ds4.accumulator.intValue = ds4.firstValue.intValue ^ ds4.accumulator.intValue;
						ds4.storeResult();
						break;

					case 13: // '\r'
						ds4.decodeFirst();
						ds4.loadFirst();
						ds4.firstValue.intValue = ~ds4.firstValue.intValue;
						break;

					case 14: // '\016'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.loadFirst();
						ds4.loadSecond();
						ds4.accumulator.intValue = ds4.firstValue.intValue << ds4.accumulator.intValue;
						ds4.storeResult();
						break;

					case 15: // '\017'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.loadFirst();
						ds4.loadSecond();
						ds4.accumulator.intValue = ds4.firstValue.intValue >> ds4.accumulator.intValue;
						ds4.storeResult();
						break;

					case 27: // '\033'
						ds4.decodeFirst();
						ds4.accumulator = ds4.popValue();
						ds4.storeResult();
						break;

					case 16: // '\020'
						break;

					case 6: // '\006'
						break;

					case 26: // '\032'
						ds4.decodeFirst();
						ds4.loadFirst();
						Value value;
						(value = new Value()).type = ds4.firstValue.type;
						value.intValue = ds4.firstValue.intValue;
						value.type1IntValue = ds4.firstValue.type1IntValue;
						value.stringValue = ds4.firstValue.stringValue;
						ds4.valueStack.addElement(value);
						break;

					// Return. At depth below 1 the state finishes and its stack pointer goes back
					// to 3. Otherwise the callee frame is dropped and the three words pushed by
					// instruction 38 are popped.
					case 29: // '\035'
						(ds5 = ds4).callDepth--;
						if (ds5.callDepth < 1)
						{
							ds5.mode = 3;
							ds5.blockIndex = 0;
							ds5.blockCount = 0;
							ds5.stackTop = 3;
						}
						else
						{
							ds5.stackTop -= ds5.frameSize;
							int i1;
							int j1;
							int k1;
							k1 = ds5.variables[i1 = ds5.stackTop].intValue;
							j1 = ds5.variables[i1 - 1].intValue;
							i1 = ds5.variables[i1 - 2].intValue;
							ds5.stackTop -= 3;
							ds5.method = scripts[k1].methods[j1];
							ds5.frameSize = ds5.method.frameSize;
							ds5.currentScript = k1;
							ds5.methodIndex = j1;
							// The saved index is the call block, so execution resumes on the block
							// after the call.
							ds5.blockIndex = i1 + 1;
							ds5.blockCount = scripts[k1].methods[j1].blocks.length;
							ds5.mode = 2;
						}
						// Cancels the increment at the end of the loop, so the block index set
						// above is kept.
						ds4.blockIndex--;
						break;

					case 38: // '&'
						ds4.decodeFirst();
						String s = ds4.firstOp.scriptName;
						String s1 = ds4.firstOp.symbolName;
						ds5 = ds4;
						String s2 = s;
						String s4 = s1;
						// Only a nested call saves the caller's script, method and block. The
						// outermost call pushes nothing, matching the depth-below-1 branch of
						// instruction 29.
						if (ds4.callDepth > 0)
						{
							ds5.stackTop += 3;
							ds5.variables[ds5.stackTop].intValue = ds5.currentScript;
							ds5.variables[ds5.stackTop - 1].intValue = ds5.methodIndex;
							ds5.variables[ds5.stackTop - 2].intValue = ds5.blockIndex;
						}
						// The target script must already be loaded; findScript returns -1
						// otherwise.
						int l1 = findScript(s2);
						int i2 = scripts[l1].findMethodIndex(s4);
						ds5.method = scripts[l1].methods[i2];
						ds5.stackTop += ds5.method.frameSize;
						ds5.currentScript = l1;
						ds5.frameSize = ds5.method.frameSize;
						ds5.callDepth++;
						ds5.currentScript = l1;
						ds5.methodIndex = i2;
						ds5.blockIndex = 0;
						ds5.blockCount = scripts[l1].methods[i2].blocks.length;
						ds5.mode = 2;
						ds4.blockIndex--;
						break;

					case 28: // '\034'
						ds4.decodeFirst();
						ds4.callMethod(ds4.firstOp.count);
						ds4.blockIndex--;
						break;

					// A name without "_" goes to the state's own listener. Otherwise the part
					// before the first "_" picks a registered handler, and the rest is the action.
					// For example "a_b_c" calls handler "a" with "b_c". An unregistered prefix is
					// ignored.
					case 30: // '\036'
						ds4.decodeFirst();
						int j2;
						if ((j2 = ds4.firstOp.extraString.indexOf("_")) == -1)
						{
							ds4.context.onAction(ds4, ds4.firstOp.extraString);
							break;
						}
						String s5 = ds4.firstOp.extraString.substring(0, j2);
						String s7 = ds4.firstOp.extraString.substring(j2 + 1, ds4.firstOp.extraString.length());
						ScriptLoader scriptloader1 = getInstance();
						String s8 = s7;
						String s9 = s5;
						DataStream ds7 = ds4;
						ActionListener actionlistener;
						if ((actionlistener = (ActionListener)scriptloader1.handlers.get(s9)) != null)
							actionlistener.onAction(ds7, s8);
						break;

					case 21: // '\025'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.decodeThird();
						ds4.loadFirst();
						ds4.loadSecond();
						if (ds4.firstValue.intValue != ds4.accumulator.intValue)
						{
							// Setting the target minus one means the loop's increment lands
							// exactly on the jump target.
							ds4.blockIndex = ds4.thirdOp.count;
							ds4.blockIndex--;
						}
						break;

					case 20: // '\024'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.decodeThird();
						ds4.loadFirst();
						ds4.loadSecond();
						if (ds4.firstValue.intValue == ds4.accumulator.intValue)
						{
							ds4.blockIndex = ds4.thirdOp.count;
							ds4.blockIndex--;
						}
						break;

					case 24: // '\030'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.decodeThird();
						ds4.loadFirst();
						ds4.loadSecond();
						if (ds4.firstValue.intValue >= ds4.accumulator.intValue)
						{
							ds4.blockIndex = ds4.thirdOp.count;
							ds4.blockIndex--;
						}
						break;

					case 23: // '\027'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.decodeThird();
						ds4.loadFirst();
						ds4.loadSecond();
						System.out.println((new StringBuffer()).append("__").append(ds4.firstValue.intValue).toString());
						System.out.println((new StringBuffer()).append("__").append(ds4.accumulator.intValue).toString());
						if (ds4.firstValue.intValue < ds4.accumulator.intValue)
						{
							ds4.blockIndex = ds4.thirdOp.count;
							ds4.blockIndex--;
						}
						break;

					case 25: // '\031'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.decodeThird();
						ds4.loadFirst();
						ds4.loadSecond();
						if (ds4.firstValue.intValue <= ds4.accumulator.intValue)
						{
							ds4.blockIndex = ds4.thirdOp.count;
							ds4.blockIndex--;
						}
						break;

					case 22: // '\026'
						ds4.decodeFirst();
						ds4.decodeSecond();
						ds4.decodeThird();
						ds4.loadFirst();
						ds4.loadSecond();
						if (ds4.firstValue.intValue > ds4.accumulator.intValue)
						{
							ds4.blockIndex = ds4.thirdOp.count;
							ds4.blockIndex--;
						}
						break;

					case 19: // '\023'
						ds4.decodeFirst();
						ds4.loadFirst();
						ds4.blockIndex = ds4.firstValue.intValue;
						ds4.blockIndex--;
						break;

					case 17: // '\021'
						break;

					case 18: // '\022'
						break;

					// Wait. Switching to mode 1 ends this state's run for the current pass; the
					// time is recorded for delays above 100.
					case 31: // '\037'
						ds4.decodeFirst();
						ds4.loadFirst();
						int i1 = ds4.firstValue.intValue;
						(ds5 = ds4).mode = 1;
						ds5.waitStart = System.currentTimeMillis();
						ds5.counter = i1;
						break;

					case 32: // ' '
						break;

					default:
						MainCanvas.showMessage("\u6CA1\u6709\u6B64\u547D\u4EE4");
						break;
					}
					ds1.blockIndex++;
				}
				break;

			case 1: // '\001'
				// Waiting: above 100 the value is a delay in milliseconds, otherwise a tick count
				DataStream ds2;
				if ((ds2 = states[i]).counter > 100)
				{
					long l = System.currentTimeMillis() - ds2.waitStart;
					if (l > (long)ds2.counter)
						ds2.mode = 2;
				}
				else
				{
					// One tick per runStates call. With 3, the state resumes on the third call.
					ds2.counter--;
					if (ds2.counter <= 0)
					{
						ds2.counter = 0;
						ds2.mode = 2;
					}
				}
				break;
			}
		}

	}

	/**
	 * Returns the script's slot index, or -1 when every slot is taken or the script cannot be read
	 * whole; such a script gives its slot back. A path that is already loaded is found by its
	 * scriptPath.
	 */
	public static int loadScript(String s)
	{
		int i = 0;
		int k;
		do
		{
			if (i >= scriptCapacity)
			{
				k = -1;
				break;
			}
			if (scripts[i] != null && scripts[i].scriptPath != null && scripts[i].scriptPath.equals(s))
			{
				k = i;
				break;
			}
			i++;
		} while (true);
		if (k >= 0)
			return k;
		int i1 = 0;
		int j;
		do
		{
			if (i1 >= scriptCapacity)
			{
				j = -1;
				break;
			}
			if (!scriptUsed[i1])
			{
				j = i1;
				break;
			}
			i1++;
		} while (true);
		if (j == -1)
			return -1;
		// The slot index doubles as the script's id.
		scripts[j] = new ScriptLoader2();
		scripts[j].scriptId = (byte)j;
		scriptUsed[j] = true;
		ScriptLoader2 scriptloader2 = scripts[j];
		String s1 = s;
		ScriptLoader2 scriptloader3 = scriptloader2;
		if (Util.debugEnabled)
		{
			if (!scriptloader3.load(s1))
			{
				scriptUsed[j] = false;
				scripts[j] = null;
				return -1;
			}
		}
		else
		{
			System.out.println((new StringBuffer()).append("[script] ").append(s1).toString());
			scriptloader3.scriptPath = s1;
			try
			{
				scriptloader3.rawStream = scriptloader3.getClass().getResourceAsStream(s1);
				scriptloader3.dataStream = new DataInputStream(scriptloader3.rawStream);
				if (scriptloader3.rawStream == null)
				{
					MainCanvas.showMessage((new StringBuffer()).append("\u811A\u672C").append(s1).append("\u6CA1\u6709\u627E\u5230").toString());
					throw new IOException();
				}
				// Stream layout, in order: string table, globals with a label and an int each,
				// maxStack, names, extra strings, then methods. Each method has a name, frame size,
				// block count, and each block is a length followed by that many bytes.
				int k2 = scriptloader3.dataStream.readInt();
				scriptloader3.stringTable = new String[k2];
				int l1 = 0;
				for (; l1 < k2; l1++)
				{
					scriptloader3.stringTable[l1] = scriptloader3.dataStream.readUTF();
					System.out.println(scriptloader3.stringTable[l1]);
				}

				int j3 = scriptloader3.dataStream.readInt();
				scriptloader3.globalVariables = new Value[j3];
				scriptloader3.symbols = new MenuItem[j3];
				for (l1 = 0; l1 < j3; l1++)
				{
					scriptloader3.globalVariables[l1] = new Value();
					scriptloader3.symbols[l1] = new MenuItem(scriptloader3);
					scriptloader3.symbols[l1].name = scriptloader3.dataStream.readUTF();
					scriptloader3.symbols[l1].globalIndex = scriptloader3.dataStream.readInt();
				}

				scriptloader3.maxStack = scriptloader3.dataStream.readInt();
				int l2 = scriptloader3.dataStream.readInt();
				scriptloader3.names = new String[l2];
				for (l1 = 0; l1 < l2; l1++)
					scriptloader3.names[l1] = scriptloader3.dataStream.readUTF();

				l1 = scriptloader3.dataStream.readInt();
				scriptloader3.extraStrings = new String[l1];
				for (i1 = 0; i1 < l1; i1++)
					scriptloader3.extraStrings[i1] = scriptloader3.dataStream.readUTF();

				i1 = scriptloader3.dataStream.readInt();
				scriptloader3.methods = new StoredItem[i1];
				for (int i3 = 0; i3 < i1; i3++)
				{
					scriptloader3.methods[i3] = new StoredItem();
					scriptloader3.methods[i3].name = scriptloader3.dataStream.readUTF();
					scriptloader3.methods[i3].frameSize = scriptloader3.dataStream.readInt();
					int k1 = scriptloader3.dataStream.readInt();
					scriptloader3.methods[i3].blocks = new byte[k1][];
					int i4 = 0;
					for (; i4 < k1; i4++)
					{
						int j1 = scriptloader3.dataStream.readInt();
						scriptloader3.methods[i3].blocks[i4] = new byte[j1];
						int j4 = 0;
						for (; j4 < j1; j4++)
							scriptloader3.methods[i3].blocks[i4][j4] = scriptloader3.dataStream.readByte();

					}

				}

				scriptloader3.rawStream.close();
				scriptloader3.dataStream = null;
				scriptloader3.rawStream = null;
			}

			catch (Exception exception)
			{
				exception.printStackTrace();
				scriptUsed[j] = false;
				scripts[j] = null;
				return -1;
			}
			finally
			{
				// A read that fails part way closes the stream too.
				if (scriptloader3.rawStream != null)
					try
					{
						scriptloader3.rawStream.close();
					}
					catch (IOException ioexception) { }
			}
			// Each string-table entry names another script, loaded as "/" + entry + ".s".
			for (int l = scriptloader3.stringTable.length, j2 = 0; j2 < l; j2++)
				loadScript((new StringBuffer()).append("/").append(scriptloader3.stringTable[j2]).append(".s").toString());

		}
		return j;
	}

	public static int findScript(String s)
	{
		// Builds the same path form as loadScript's dependencies. For example "intro" becomes
		// "/intro.s".
		s = (new StringBuffer()).append("/").append(s).append(".s").toString();
		for (int i = 0; i < scriptCapacity; i++)
			if (scriptUsed[i] && scripts[i].scriptPath.equals(s))
				return i;

		return -1;
	}

	/**
	 * scriptId is the slot of the state's script. A running state (mode 2) is kept
	 * unless flag forces release. The script is freed once its loadCount reaches 0.
	 */
	public static void releaseState(DataStream datastream, boolean flag)
	{
		if (datastream == null)
			return;
		byte slot = datastream.slot;
		byte scriptId = datastream.scriptId;
		if (flag || states[slot] == null || states[slot].mode != 2)
		{
			stateUsed[slot] = false;
			states[slot] = null;
			if (scripts[scriptId] != null)
			{
				ScriptLoader2 script = scripts[scriptId];
				script.loadCount--;
				if (scripts[scriptId].loadCount == 0)
				{
					scriptUsed[scriptId] = false;
					scripts[scriptId] = null;
				}
			}
		}
	}

	/**
	 * Clears every slot except this state and its script. That script's loadCount is reset to 1
	 * because it now has a single user.
	 */
	public static void releaseOthers(DataStream datastream)
	{
		for (int i = 0; i < scripts.length; i++)
			if (datastream.scriptId != i)
			{
				scriptUsed[i] = false;
				scripts[i] = null;
			}

		for (int j = 0; j < states.length; j++)
			if (datastream.slot != j)
			{
				stateUsed[j] = false;
				states[j] = null;
			}

		ScriptLoader2 script = scripts[datastream.scriptId];
		script.loadCount = 1;
	}

	public static void releaseAll()
	{
		for (int i = 0; i < scripts.length; i++)
		{
			scriptUsed[i] = false;
			scripts[i] = null;
		}

		for (int j = 0; j < states.length; j++)
		{
			stateUsed[j] = false;
			states[j] = null;
		}

	}

	/**
	 * First reuses a finished state in its own slot for the same script and listener, rebuilding
	 * its interpreter there. Otherwise the first free slot gets a fresh one.
	 */
	public final DataStream acquireState(String s, ActionListener actionlistener)
	{
		int k = loadScript(s);
		int i = -1;
		if (k != -1)
		{
			for (int i1 = 0; i1 < stateCapacity; i1++)
				if (states[i1] != null && states[i1].mode == 3 && states[i1].slot == i1 && states[i1].scriptId == k && states[i1].context.equals(actionlistener))
				{
					stateUsed[i1] = true;
					states[i1] = scripts[k].createInterpreter(actionlistener, false);
					states[i1].slot = (byte)i1;
					states[i1].scriptId = (byte)k;
					return states[i1];
				}

		}
		for (int l = 0; l < stateCapacity; l++)
			if (!stateUsed[l])
			{
				i = l;
				break;
			}

		// k is -1 when the script pool is full or the script cannot be read, and no state is taken
		// for it; i is still -1 when no state slot is free, so that pool must have room.
		if (k == -1)
			return null;
		stateUsed[i] = true;
		states[i] = scripts[k].createInterpreter(actionlistener, true);
		states[i].slot = (byte)i;
		states[i].scriptId = (byte)k;
		return states[i];
	}

}
