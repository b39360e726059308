/*
 * Keeps fixed pools of loaded scripts and interpreter states, and steps those states through their
 * bytecode. acquireState loads a script with loadScript and then binds an interpreter to a free
 * state slot, or to a finished state slot that has the same script and listener. loadScript reads
 * a script's string table, globals, names and methods from a resource, and it also loads every
 * script named in that string table. runStates is called repeatedly: each call runs every mode-2
 * state until it finishes, starts a wait or leaves mode 2, and it counts down the waits of mode-1
 * states. Calls with a prefixed name go to listeners registered under that prefix, and the release
 * methods give slots back to both pools.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Singleton that holds the handler table. The static pools are allocated only by the private
 * constructor, so getInstance must run before any static method touches scripts or states.
 */
public final class ScriptLoader
{

	private static ScriptLoader instance;
	/**
	 * Maps a call-name prefix (the text before the first underscore) to its listener. Registering
	 * a name a second time replaces the earlier listener.
	 */
	private Hashtable handlers;
	/**
	 * Both capacities stay under 128 because slot numbers are stored in byte fields (scriptId,
	 * slot).
	 */
	private static int scriptCapacity = 100;
	/**
	 * Script pool indexed by slot. A slot counts as live only while its scriptUsed flag is set,
	 * and freed slots are set to null.
	 */
	public static ScriptLoader2[] scripts;
	private static boolean[] scriptUsed;
	private static int stateCapacity = 100;
	private static boolean[] stateUsed;
	/**
	 * Interpreter states indexed by slot. Each state records its own slot and its script's slot,
	 * so the release methods can clear both.
	 */
	private static DataStream[] states;

	private ScriptLoader()
	{
		// Every script slot starts with an empty ScriptLoader2 but is marked unused; loadScript
		// replaces that object when it claims the slot.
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

	public final void registerHandler(ActionListener listener, String name)
	{
		handlers.put(name, listener);
	}

	/**
	 * Mode 2 runs instructions and mode 1 counts down a wait. States in mode 3 and in any other
	 * mode are skipped, and so are unused slots.
	 */
	public static void runStates()
	{
		for (int i = 0; i < stateCapacity; i++)
		{
			if (!stateUsed[i] || states[i] == null)
				continue;
			DataStream state;
			switch ((state = states[i]).mode)
			{

			default:
				break;

			case 2: // '\002'
				state.paused = false;
				// Runs instructions until the state stops running or leaves mode 2
				while (state.running && state.mode == 2)
				{
					// Running past the last block ends the run: mode 3 marks the state finished,
					// and the continue re-tests the loop condition, which now fails.
					if (state.blockIndex >= state.blockCount)
					{
						state.mode = 3;
						continue;
					}
					// Each block holds one instruction. pc is reset so that readByte starts at the
					// block's first byte, which selects the opcode.
					state.code = state.method.blocks[state.blockIndex];
					state.pc = 0;
					switch (state.readByte())
					{
					// Loads only the second operand into accumulator and hands it to storeResult;
					// the first operand is decoded but never loaded.
					case 0: // '\0'
						state.decodeFirst();
						state.decodeSecond();
						state.loadSecond();
						state.storeResult();
						break;

					// Binary opcodes leave the first operand in firstValue and the second in
					// accumulator, and storeResult writes accumulator out. If either side has type
					// 2, their text is joined first-then-second; otherwise the ints are added.
					case 1: // '\001'
						state.decodeFirst();
						state.decodeSecond();
						state.loadFirst();
						state.loadSecond();
						if (state.firstValue.type == 2)
							state.accumulator.stringValue = (new StringBuffer()).append(state.firstValue.toText()).append(state.accumulator.toText()).toString();
						else
						if (state.accumulator.type == 2)
							state.accumulator.stringValue = (new StringBuffer()).append(state.firstValue.toText()).append(state.accumulator.toText()).toString();
						else
							state.accumulator.intValue += state.firstValue.intValue;
						state.storeResult();
						break;

					case 2: // '\002'
						state.decodeFirst();
						state.decodeSecond();
						state.loadFirst();
						state.loadSecond();
						// Order matters: the result is first minus second, so operands 10 and 3
						// give 7, not -3.
						state.accumulator.intValue = state.firstValue.intValue - state.accumulator.intValue;
						state.storeResult();
						break;

					case 3: // '\003'
						state.decodeFirst();
						state.decodeSecond();
						state.loadFirst();
						state.loadSecond();
						state.accumulator.intValue *= state.firstValue.intValue;
						state.storeResult();
						break;

					case 4: // '\004'
						state.decodeFirst();
						state.decodeSecond();
						state.loadFirst();
						state.loadSecond();
						// The first operand is the dividend: 17 and 5 give 3 here and 2 under
						// opcode 5. A second operand of 0 throws ArithmeticException, and
						// runStates does not catch it.
						state.accumulator.intValue = state.firstValue.intValue / state.accumulator.intValue;
						state.storeResult();
						break;

					case 5: // '\005'
						state.decodeFirst();
						state.decodeSecond();
						state.loadFirst();
						state.loadSecond();
						state.accumulator.intValue = state.firstValue.intValue % state.accumulator.intValue;
						state.storeResult();
						break;

					case 7: // '\007'
						state.decodeFirst();
						// The unary opcodes 7, 8 and 9 point secondOp at firstOp so that
						// loadSecond brings the single operand into accumulator. secondOp then
						// gets a fresh Operation, so it no longer shares the first operand's
						// object.
						state.secondOp = state.firstOp;
						state.loadSecond();
						state.secondOp = new Operation(state);
						state.accumulator.intValue = ~state.accumulator.intValue;
						state.storeResult();
						break;

					case 8: // '\b'
						state.decodeFirst();
						state.secondOp = state.firstOp;
						state.loadSecond();
						state.secondOp = new Operation(state);
						// The loaded value goes up by one (41 becomes 42) before storeResult.
						state.accumulator.intValue++;
						state.storeResult();
						break;

					case 9: // '\t'
						state.decodeFirst();
						state.secondOp = state.firstOp;
						state.loadSecond();
						state.secondOp = new Operation(state);
						state.accumulator.intValue--;
						state.storeResult();
						break;

					case 10: // '\n'
						state.decodeFirst();
						state.decodeSecond();
						state.loadFirst();
						state.loadSecond();
						state.accumulator.intValue = state.firstValue.intValue & state.accumulator.intValue;
						state.storeResult();
						break;

					case 11: // '\013'
						state.decodeFirst();
						state.decodeSecond();
						state.loadFirst();
						state.loadSecond();
						state.accumulator.intValue = state.firstValue.intValue | state.accumulator.intValue;
						state.storeResult();
						break;

					case 12: // '\f'
						state.decodeFirst();
						state.decodeSecond();
						state.loadFirst();
						state.loadSecond();
						state.accumulator.intValue = state.firstValue.intValue ^ state.accumulator.intValue;
						state.storeResult();
						break;

					case 13: // '\r'
						state.decodeFirst();
						state.loadFirst();
						state.firstValue.intValue = ~state.firstValue.intValue;
						break;

					case 14: // '\016'
						state.decodeFirst();
						state.decodeSecond();
						state.loadFirst();
						state.loadSecond();
						// The first operand is shifted by the second: 1 and 4 give 16. With >> the
						// sign is kept, so -16 and 2 give -4.
						state.accumulator.intValue = state.firstValue.intValue << state.accumulator.intValue;
						state.storeResult();
						break;

					case 15: // '\017'
						state.decodeFirst();
						state.decodeSecond();
						state.loadFirst();
						state.loadSecond();
						state.accumulator.intValue = state.firstValue.intValue >> state.accumulator.intValue;
						state.storeResult();
						break;

					case 27: // '\033'
						state.decodeFirst();
						// Pops the top of valueStack into accumulator and stores it through the
						// decoded operand.
						state.accumulator = state.popValue();
						state.storeResult();
						break;

					// Opcodes 16, 6, 17, 18 and 32 do nothing except advance to the next block.
					case 16: // '\020'
						break;

					case 6: // '\006'
						break;

					case 26: // '\032'
						state.decodeFirst();
						state.loadFirst();
						Value value;
						(value = new Value()).type = state.firstValue.type;
						value.intValue = state.firstValue.intValue;
						value.type1IntValue = state.firstValue.type1IntValue;
						value.stringValue = state.firstValue.stringValue;
						state.valueStack.addElement(value);
						break;

					case 29: // '\035'
						// Return. At depth below 1 the whole run ends: mode 3 is set, and the
						// block range and stackTop are reset to their start values.
						state.callDepth--;
						if (state.callDepth < 1)
						{
							state.mode = 3;
							state.blockIndex = 0;
							state.blockCount = 0;
							state.stackTop = 3;
						}
						else
						{
							// Drops the callee's frame, then reads the three words that opcode 38
							// saved just below it: script, method and block of the caller.
							state.stackTop -= state.frameSize;
							int savedBlock;
							int savedMethod;
							int savedScript;
							savedScript = state.variables[state.stackTop].intValue;
							savedMethod = state.variables[state.stackTop - 1].intValue;
							savedBlock = state.variables[state.stackTop - 2].intValue;
							state.stackTop -= 3;
							state.method = scripts[savedScript].methods[savedMethod];
							state.frameSize = state.method.frameSize;
							state.currentScript = savedScript;
							state.methodIndex = savedMethod;
							// Together with the decrement below and the loop's increment, the
							// caller resumes at savedBlock + 1, the block after its call.
							state.blockIndex = savedBlock + 1;
							state.blockCount = scripts[savedScript].methods[savedMethod].blocks.length;
							state.mode = 2;
						}
						// Cancels the loop's increment. For the final return this gives 0 - 1 + 1
						// = 0.
						state.blockIndex--;
						break;

					case 38: // '&'
						state.decodeFirst();
						String scriptName = state.firstOp.scriptName;
						String methodName = state.firstOp.symbolName;
						// The outermost call (depth 0) saves nothing, so its return ends the run
						// instead of reading a caller frame.
						if (state.callDepth > 0)
						{
							state.stackTop += 3;
							state.variables[state.stackTop].intValue = state.currentScript;
							state.variables[state.stackTop - 1].intValue = state.methodIndex;
							state.variables[state.stackTop - 2].intValue = state.blockIndex;
						}
						int scriptIndex = findScript(scriptName);
						int methodIndex = scripts[scriptIndex].findMethodIndex(methodName);
						state.method = scripts[scriptIndex].methods[methodIndex];
						// Reserves the callee's frameSize slots above the saved words. Opcode 29
						// subtracts exactly this and then the 3 saved words.
						state.stackTop += state.method.frameSize;
						state.currentScript = scriptIndex;
						state.frameSize = state.method.frameSize;
						state.callDepth++;
						state.currentScript = scriptIndex;
						state.methodIndex = methodIndex;
						state.blockIndex = 0;
						state.blockCount = scripts[scriptIndex].methods[methodIndex].blocks.length;
						state.mode = 2;
						// blockIndex goes 0, then -1 here, then back to 0 at the loop's end, so
						// the callee starts at its first block.
						state.blockIndex--;
						break;

					case 28: // '\034'
						state.decodeFirst();
						// The decrement cancels the loop's increment, so the block index after
						// this opcode is whatever callMethod left.
						state.callMethod(state.firstOp.count);
						state.blockIndex--;
						break;

					case 30: // '\036'
						state.decodeFirst();
						int underscore;
						// A name with no underscore goes to the state's own context. Otherwise it
						// is split at the first underscore: "ui_open" sends action "open" to the
						// handler registered as "ui". An unregistered prefix is ignored.
						if ((underscore = state.firstOp.callName.indexOf("_")) == -1)
						{
							state.context.onAction(state, state.firstOp.callName);
							break;
						}
						String prefix = state.firstOp.callName.substring(0, underscore);
						String action = state.firstOp.callName.substring(underscore + 1, state.firstOp.callName.length());
						ActionListener handler;
						if ((handler = (ActionListener)getInstance().handlers.get(prefix)) != null)
							handler.onAction(state, action);
						break;

					// Conditional jumps compare firstValue with accumulator, and when the test
					// holds they jump to the third operand's count. The decrement cancels the
					// loop's increment, so a target of 5 runs block 5 next. Opcode 21 jumps on not
					// equal, 20 on equal, 24 on >=, 23 on <, 25 on <= and 22 on >.
					case 21: // '\025'
						state.decodeFirst();
						state.decodeSecond();
						state.decodeThird();
						state.loadFirst();
						state.loadSecond();
						if (state.firstValue.intValue != state.accumulator.intValue)
						{
							state.blockIndex = state.thirdOp.count;
							state.blockIndex--;
						}
						break;

					case 20: // '\024'
						state.decodeFirst();
						state.decodeSecond();
						state.decodeThird();
						state.loadFirst();
						state.loadSecond();
						if (state.firstValue.intValue == state.accumulator.intValue)
						{
							state.blockIndex = state.thirdOp.count;
							state.blockIndex--;
						}
						break;

					case 24: // '\030'
						state.decodeFirst();
						state.decodeSecond();
						state.decodeThird();
						state.loadFirst();
						state.loadSecond();
						if (state.firstValue.intValue >= state.accumulator.intValue)
						{
							state.blockIndex = state.thirdOp.count;
							state.blockIndex--;
						}
						break;

					case 23: // '\027'
						state.decodeFirst();
						state.decodeSecond();
						state.decodeThird();
						state.loadFirst();
						state.loadSecond();
						// Both operands are printed to standard output, each prefixed with two
						// underscores, before the comparison.
						System.out.println((new StringBuffer()).append("__").append(state.firstValue.intValue).toString());
						System.out.println((new StringBuffer()).append("__").append(state.accumulator.intValue).toString());
						if (state.firstValue.intValue < state.accumulator.intValue)
						{
							state.blockIndex = state.thirdOp.count;
							state.blockIndex--;
						}
						break;

					case 25: // '\031'
						state.decodeFirst();
						state.decodeSecond();
						state.decodeThird();
						state.loadFirst();
						state.loadSecond();
						if (state.firstValue.intValue <= state.accumulator.intValue)
						{
							state.blockIndex = state.thirdOp.count;
							state.blockIndex--;
						}
						break;

					case 22: // '\026'
						state.decodeFirst();
						state.decodeSecond();
						state.decodeThird();
						state.loadFirst();
						state.loadSecond();
						if (state.firstValue.intValue > state.accumulator.intValue)
						{
							state.blockIndex = state.thirdOp.count;
							state.blockIndex--;
						}
						break;

					case 19: // '\023'
						state.decodeFirst();
						state.loadFirst();
						// Unconditional jump to the block given by the loaded operand's value.
						state.blockIndex = state.firstValue.intValue;
						state.blockIndex--;
						break;

					case 17: // '\021'
						break;

					case 18: // '\022'
						break;

					case 31: // '\037'
						state.decodeFirst();
						state.loadFirst();
						int delay = state.firstValue.intValue;
						// Leaving mode 2 ends this call's loop after the increment below, so the
						// state resumes at the next block once the mode-1 branch sets mode 2
						// again.
						state.mode = 1;
						state.waitStart = System.currentTimeMillis();
						state.counter = delay;
						break;

					case 32: // ' '
						break;

					default:
						// An unknown opcode shows a message and execution moves on to the next
						// block.
						MainCanvas.showMessage("\u6CA1\u6709\u6B64\u547D\u4EE4");
						break;
					}
					// Every opcode advances by one block here; this is why jumps, calls and
					// returns subtract one beforehand.
					state.blockIndex++;
				}
				break;

			case 1: // '\001'
				// Waiting: above 100 the value is a delay in milliseconds, otherwise a tick count
				if (state.counter > 100)
				{
					long elapsed = System.currentTimeMillis() - state.waitStart;
					if (elapsed > state.counter)
						state.mode = 2;
				}
				else
				{
					state.counter--;
					if (state.counter <= 0)
					{
						state.counter = 0;
						state.mode = 2;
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
	public static int loadScript(String path)
	{
		// First pass: a path that is already loaded returns its existing slot, which also stops
		// the recursive loading below from looping.
		int i = 0;
		int existing;
		do
		{
			if (i >= scriptCapacity)
			{
				existing = -1;
				break;
			}
			if (scripts[i] != null && scripts[i].scriptPath != null && scripts[i].scriptPath.equals(path))
			{
				existing = i;
				break;
			}
			i++;
		} while (true);
		if (existing >= 0)
			return existing;
		// Second pass: takes the lowest slot whose scriptUsed flag is clear.
		int candidate = 0;
		int slot;
		do
		{
			if (candidate >= scriptCapacity)
			{
				slot = -1;
				break;
			}
			if (!scriptUsed[candidate])
			{
				slot = candidate;
				break;
			}
			candidate++;
		} while (true);
		if (slot == -1)
			return -1;
		// A fresh object replaces whatever the slot held, and scriptId records the slot it sits
		// in.
		scripts[slot] = new ScriptLoader2();
		scripts[slot].scriptId = (byte)slot;
		scriptUsed[slot] = true;
		ScriptLoader2 script = scripts[slot];
		if (Util.debugEnabled)
		{
			// In debug mode the script reads itself through load, and a failed read frees the slot
			// again.
			if (!script.load(path))
			{
				scriptUsed[slot] = false;
				scripts[slot] = null;
				return -1;
			}
		}
		else
		{
			System.out.println((new StringBuffer()).append("[script] ").append(path).toString());
			// scriptPath is set before reading, so a script that names itself, directly or through
			// others, is found in the first pass and not loaded twice.
			script.scriptPath = path;
			try
			{
				// A path that starts with "/" is resolved from the classpath root rather than from
				// the class's package.
				script.rawStream = script.getClass().getResourceAsStream(path);
				script.dataStream = new DataInputStream(script.rawStream);
				// DataInputStream accepts a null stream without error, so a missing resource is
				// caught here, before the first read.
				if (script.rawStream == null)
				{
					MainCanvas.showMessage((new StringBuffer()).append("\u811A\u672C").append(path).append("\u6CA1\u6709\u627E\u5230").toString());
					throw new IOException();
				}
				// Stream layout, in order: string table, globals with a label and an int each,
				// maxStack, names, extra strings, then methods. Each method has a name, frame size,
				// block count, and each block is a length followed by that many bytes.
				int tableSize = script.dataStream.readInt();
				script.stringTable = new String[tableSize];
				int index = 0;
				for (; index < tableSize; index++)
				{
					script.stringTable[index] = script.dataStream.readUTF();
					System.out.println(script.stringTable[index]);
				}

				int globalCount = script.dataStream.readInt();
				script.globalVariables = new Value[globalCount];
				// Each global gets a Value and a MenuItem that carries its label and the int read
				// after it.
				script.symbols = new MenuItem[globalCount];
				for (index = 0; index < globalCount; index++)
				{
					script.globalVariables[index] = new Value();
					script.symbols[index] = new MenuItem(script);
					script.symbols[index].name = script.dataStream.readUTF();
					script.symbols[index].globalIndex = script.dataStream.readInt();
				}

				script.maxStack = script.dataStream.readInt();
				int nameCount = script.dataStream.readInt();
				script.names = new String[nameCount];
				for (index = 0; index < nameCount; index++)
					script.names[index] = script.dataStream.readUTF();

				int stringCount = script.dataStream.readInt();
				script.extraStrings = new String[stringCount];
				for (index = 0; index < stringCount; index++)
					script.extraStrings[index] = script.dataStream.readUTF();

				int methodCount = script.dataStream.readInt();
				script.methods = new StoredItem[methodCount];
				for (int m = 0; m < methodCount; m++)
				{
					script.methods[m] = new StoredItem();
					script.methods[m].name = script.dataStream.readUTF();
					script.methods[m].frameSize = script.dataStream.readInt();
					int blockCount = script.dataStream.readInt();
					// Blocks are read as raw bytes, each with its own length, so the blocks of one
					// method may differ in size.
					script.methods[m].blocks = new byte[blockCount][];
					int b = 0;
					for (; b < blockCount; b++)
					{
						int length = script.dataStream.readInt();
						script.methods[m].blocks[b] = new byte[length];
						int c = 0;
						for (; c < length; c++)
							script.methods[m].blocks[b][c] = script.dataStream.readByte();

					}

				}

				script.rawStream.close();
				script.dataStream = null;
				// Clearing the references after closing stops the finally block below from closing
				// the stream a second time.
				script.rawStream = null;
			}

			catch (Exception exception)
			{
				exception.printStackTrace();
				// Any failure frees the slot and leaves no partly filled script in the pool.
				scriptUsed[slot] = false;
				scripts[slot] = null;
				return -1;
			}
			finally
			{
				// A read that fails part way closes the stream too.
				if (script.rawStream != null)
					try
					{
						script.rawStream.close();
					}
					catch (IOException ioexception) { }
			}
			// Each string-table entry is loaded as a script as well: an entry "map" loads
			// "/map.s". Slots taken this way stay in use even if a later load fails.
			for (int count = script.stringTable.length, d = 0; d < count; d++)
				loadScript((new StringBuffer()).append("/").append(script.stringTable[d]).append(".s").toString());

		}
		return slot;
	}

	public static int findScript(String name)
	{
		// Builds the path the same way the string-table loading does, so a name "map" matches the
		// script loaded from "/map.s".
		name = (new StringBuffer()).append("/").append(name).append(".s").toString();
		for (int i = 0; i < scriptCapacity; i++)
			if (scriptUsed[i] && scripts[i].scriptPath.equals(name))
				return i;

		return -1;
	}

	/**
	 * scriptId is the slot of the state's script. A running state (mode 2) is kept
	 * unless force is set. The script is freed once its loadCount reaches 0.
	 */
	public static void releaseState(DataStream state, boolean force)
	{
		if (state == null)
			return;
		byte slot = state.slot;
		byte scriptId = state.scriptId;
		// The state is released when force is set, when its slot is already empty, or when the
		// state in its slot is not running.
		if (force || states[slot] == null || states[slot].mode != 2)
		{
			stateUsed[slot] = false;
			states[slot] = null;
			if (scripts[scriptId] != null)
			{
				scripts[scriptId].loadCount--;
				if (scripts[scriptId].loadCount == 0)
				{
					scriptUsed[scriptId] = false;
					scripts[scriptId] = null;
				}
			}
		}
	}

	public static void releaseOthers(DataStream state)
	{
		// Frees every script and state except the given state and its script.
		for (int i = 0; i < scripts.length; i++)
			if (state.scriptId != i)
			{
				scriptUsed[i] = false;
				scripts[i] = null;
			}

		for (int j = 0; j < states.length; j++)
			if (state.slot != j)
			{
				stateUsed[j] = false;
				states[j] = null;
			}

		// The kept script is left referenced only by this state, so its count is set to 1 and a
		// later releaseState frees it.
		scripts[state.scriptId].loadCount = 1;
	}

	public static void releaseAll()
	{
		// Clears both pools; later loads fill them again through loadScript.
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

	public final DataStream acquireState(String path, ActionListener listener)
	{
		int scriptIndex = loadScript(path);
		int slot = -1;
		if (scriptIndex != -1)
		{
			for (int i = 0; i < stateCapacity; i++)
				if (states[i] != null && states[i].mode == 3 && states[i].slot == i && states[i].scriptId == scriptIndex && states[i].context.equals(listener))
				{
					stateUsed[i] = true;
					states[i] = scripts[scriptIndex].createInterpreter(listener, false);
					states[i].slot = (byte)i;
					states[i].scriptId = (byte)scriptIndex;
					return states[i];
				}

		}
		// Otherwise the lowest unused state slot is chosen, and the new interpreter is built with
		// the flag true.
		for (int i = 0; i < stateCapacity; i++)
			if (!stateUsed[i])
			{
				slot = i;
				break;
			}

		// scriptIndex is -1 when the script pool is full or the script cannot be read, and no state is
		// taken for it; slot is still -1 when no state slot is free, so that pool must have room.
		if (scriptIndex == -1)
			return null;
		stateUsed[slot] = true;
		states[slot] = scripts[scriptIndex].createInterpreter(listener, true);
		states[slot].slot = (byte)slot;
		states[slot].scriptId = (byte)scriptIndex;
		return states[slot];
	}

}
